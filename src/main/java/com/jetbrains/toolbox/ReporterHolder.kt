package com.jetbrains.toolbox

/** A task that works on the statistics of one [DiagnosticsReporter]. */
interface ReporterHolder {
    val reporter: DiagnosticsReporter
}
