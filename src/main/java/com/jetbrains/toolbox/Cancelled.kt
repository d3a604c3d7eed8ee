package com.jetbrains.toolbox

/**
 * The download was stopped through its [ProgressController].
 */
object Cancelled : DownloadResult()
