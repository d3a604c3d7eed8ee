/*
 * Line consumer whose empty body ignores every string it receives.
 */
package com.jetbrains.toolbox.process

object StringNullCheckConsumerB : (String) -> Unit {

    override fun invoke(line: String) {
    }
}
