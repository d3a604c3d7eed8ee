/*
 * Predicate over (name, node) pairs that accepts a pair exactly when its name equals key; the
 * pair's node plays no part in the test.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.function.Predicate

internal class EntryNameFilter(private val dispatcher: CommandDispatcher, val key: String,
                                  val value: ObjectNode) : Predicate<Pair<String, ObjectNode>> {

  override fun test(entry: Pair<String, ObjectNode>): Boolean {
    return entry.first == key
  }
}
