package com.jetbrains.toolbox.process

object IgnoreStdoutLine : (String) -> Unit {

    override fun invoke(line: String) {
    }
}
