package com.jetbrains.toolbox

import java.util.Comparator
import java.util.Locale

/**
 * Orders entries by [ItemEntry.order], then by the selected item's name ignoring case, then by channel name.
 */
object SortOrderComparator: Comparator<ItemEntry> {
  override fun compare(a: ItemEntry, b: ItemEntry): Int {
    if (a.order == b.order) {
      if (a.selectedItem.name.lowercase(Locale.getDefault()) == b.selectedItem.name.lowercase(Locale.getDefault())) {
        return if (a.isLocked && b.isLocked) {
          a.channelName.compareTo(b.channelName)
        } else {
          a.channelName.compareTo(b.channelName)
        }
      }

      return a.selectedItem.name.lowercase(Locale.getDefault()).compareTo(b.selectedItem.name.lowercase(Locale.getDefault()))
    }
    return a.order.compareTo(b.order)
  }
}
