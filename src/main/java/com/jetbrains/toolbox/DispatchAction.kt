/*
 * Function object that hands a Context to prepare on each plugin yielded by the controller's
 * forEachPlugin.
 */
package com.jetbrains.toolbox


internal class DispatchAction(private val appController: AppController) : (Context) -> Unit {

  override fun invoke(context: Context) {
    dispatch(context)
  }

  fun dispatch(context: Context) {
    appController.forEachPlugin { plugin ->
      plugin.prepare(context)
    }
  }
}
