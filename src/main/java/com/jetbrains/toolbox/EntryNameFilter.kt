package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.function.Predicate

internal class EntryNameFilter(private val dispatcher: CommandDispatcher, val key: String,
                                  val value: fR) : Predicate<Pair<String, fR>> {

  override fun test(entry: Pair<String, fR>): Boolean {
    return entry.first == key
  }
}
