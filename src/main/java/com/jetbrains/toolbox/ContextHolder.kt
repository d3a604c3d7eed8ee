/*
 * Wraps a single Jackson ObjectNode so it can be passed as its own type.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class ContextHolder(val node: ObjectNode)
