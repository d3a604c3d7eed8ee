// Stand-ins for the obfuscated jackson-databind names `com.a.a.c.fN` (JsonNode) and `com.a.a.c.dv` (ObjectMapper).
// jackson-databind does the work; their obfuscated members are in com/jetbrains/toolbox/JacksonMembers.kt.
package com.a.a.c

typealias fN = com.fasterxml.jackson.databind.JsonNode

typealias dv = com.fasterxml.jackson.databind.ObjectMapper
