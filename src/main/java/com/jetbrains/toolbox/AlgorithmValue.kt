package com.jetbrains.toolbox

/** One expected digest: the algorithm name and the hex value. */
data class AlgorithmValue(val algorithm: String, val value: String)
