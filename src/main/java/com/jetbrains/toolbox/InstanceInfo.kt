package com.jetbrains.toolbox

import b.b.GU

@GU
data class InstanceInfo(val name: String, val version: String, val path: String)
