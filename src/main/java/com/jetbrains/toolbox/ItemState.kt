package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Mutable state of a single item.
 */
class ItemState(
	val id: String,
	val timestamp: Long,
	var path: String,
	val downloaded: AtomicLong,
	var size: Long,
	var state: InstallState,
	var label: String,
	var enabled: Boolean,
	val running: AtomicBoolean,
)
