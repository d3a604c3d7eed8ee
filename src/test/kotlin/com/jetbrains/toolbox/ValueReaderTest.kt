package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.JsonNodeFactory
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Settings read through [ValueReader] may lack a key: the reader answers null then. */
class ValueReaderTest {
    @Test
    fun `an absent string key reads as null`() {
        assertNull(ValueReader.readString(JsonNodeFactory.instance.objectNode(), "versionName"))
    }
}
