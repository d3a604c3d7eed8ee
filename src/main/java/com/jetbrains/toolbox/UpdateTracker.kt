package com.jetbrains.toolbox

/** One product of the feed with its releases, as the model's snapshot holds it. */
typealias UpdateTracker = UpdateCatalog
