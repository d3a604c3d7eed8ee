package com.jetbrains.toolbox

/** A product release from the catalog feed. */
typealias ProductInfo = App
