package com.jetbrains.toolbox.process

object IgnoreStderrLine : (String) -> Unit {

    override fun invoke(line: String) {
    }
}
