// Stand-in for the obfuscated jackson-core name `com.a.a.b.S`: a JSON processing exception with a message.
// jackson-core (JsonGenerationException) does the work.
package com.a.a.b

typealias S = com.fasterxml.jackson.core.JsonGenerationException
