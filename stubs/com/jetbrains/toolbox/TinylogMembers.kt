// Stand-ins for the obfuscated members of tinylog's Kotlin logger (`org.tinylog.a.W8`, org.tinylog.kotlin.Logger):
// `i` is the logger itself, and the level letters a/b/c/d are trace/debug/info/warn. tinylog-api-kotlin does the work.
// The functions are inline so that tinylog records the calling class and method, not this file.
@file:Suppress("NOTHING_TO_INLINE")

package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

val Logger.i: Logger get() = this

inline fun Logger.a(message: Any?) = trace(message)
inline fun Logger.a(exception: Throwable, message: String) = trace(exception, message)

inline fun Logger.b(message: Any?) = debug(message)
inline fun Logger.b(exception: Throwable) = debug(exception)
inline fun Logger.b(exception: Throwable, message: String) = debug(exception, message)

inline fun Logger.c(message: Any?) = info(message)
inline fun Logger.c(exception: Throwable) = info(exception)
inline fun Logger.c(exception: Throwable, message: String) = info(exception, message)

inline fun Logger.d(message: Any?) = warn(message)
inline fun Logger.d(exception: Throwable, message: String) = warn(exception, message)
