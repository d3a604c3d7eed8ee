package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class DispatchAction(private val appController: AppController) : Lambda<Unit>(1), (Context) -> Unit {

  override fun invoke(p1: Context) {
    dispatch(p1)
  }

  fun dispatch(context: Context) {
    appController.forEachPlugin { plugin ->
      plugin.prepare(context)
    }
  }
}
