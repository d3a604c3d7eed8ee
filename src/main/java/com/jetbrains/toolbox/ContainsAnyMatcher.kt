package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

/**
 * Sets [report] once a given text contains any of [patterns].
 *
 * Once [report] is set, further texts are not checked.
 *
 * @property report Mutable flag recording whether any pattern was found.
 * @property patterns The substring patterns to search for.
 */
internal class ContainsAnyMatcher(private val report: Ref.BooleanRef, private val patterns: List<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        matches(text)
    }

    fun matches(text: String) {
        if (report.element) return
        if (patterns.any { text.contains(it) }) {
            report.element = true
        }
    }
}
