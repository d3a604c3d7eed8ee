package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ContextHolder(val node: fR)
