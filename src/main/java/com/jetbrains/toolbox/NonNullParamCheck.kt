package com.jetbrains.toolbox

internal object NonNullParamCheck : (String) -> Unit {

  override fun invoke(p1: String) {
    // Accepts the value and does nothing with it.
  }
}
