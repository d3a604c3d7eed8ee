package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads a value from XML data and maps license states to strings
 */
class LicenseXmlParser {

  companion object {
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(18)
      var count = 0
      count = decodeParts("", '\u0004', 55, result, count)
      decodeParts("", '\u001A', 112, result, count)
      @Suppress("UNCHECKED_CAST")
      result as Array<String>
    }

    /**
     * Decodes the parts of [encoded], each part after the first preceded by its length,
     * into [into] from [start] on and returns the next free index.
     */
    private fun decodeParts(encoded: String, firstLength: Char, step: Int, into: Array<String?>, start: Int): Int {
      var count = start
      val length = encoded.length
      var partLength = firstLength.toInt()
      var index = -1
      while (true) {
        index++
        into[count++] = decodeString(step, decodeChars(encoded.substring(index, index + partLength)))
        index += partLength
        if (index >= length) return count
        partLength = encoded[index].toInt()
      }
    }

    private fun decodeChars(value: String): CharArray {
      return value.toCharArray().also {
        if (it.size < 2) {
          it[0] = it[0].toInt().xor(0x35).toChar()
        }
      }
    }

    private fun decodeString(step: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 105
          1 -> 85
          2 -> 98
          3 -> 122
          4 -> 76
          5 -> 63
          else -> 53
        }
        chars[i] = (chars[i].toInt() xor (step xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Returns an attribute of the first element whose two checked attributes have the expected values.
   */
  fun parseXmlValue(xmlContent: ByteArray): String {
    val builderFactory = DocumentBuilderFactory.newInstance()
    // External entities and DTDs are not loaded
    builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val docBuilder = builderFactory.newDocumentBuilder()
    try {
      ByteArrayInputStream(xmlContent).use {
        val doc = docBuilder.parse(it)
        val entries = doc.getElementsByTagName(strings[3])

        for (i in 0..entries.length) {
          val entry = entries.item(i)

          if (entry is Element) {
            if (entry.getAttribute(strings[0]) == strings[1] &&
              entry.getAttribute(strings[4]) == strings[6]
            ) {
              return entry.getAttribute(strings[9])
            }
          }
        }
      }
    }
    catch (t: Throwable) {
      fail("${strings[10]}${t.message}", t)

    }
    fail(strings[8])
  }

  /**
   * Gets the string for a [LicenseStatus]
   */
  fun statusMessage(status: LicenseStatus): String {
    return when (status) {
      LicenseStatus.NOT_REQUIRED -> strings[17]
      LicenseStatus.IS_FALLBACK -> strings[2]
      LicenseStatus.NO_LICENSE -> strings[5]
      LicenseStatus.EXPIRED -> strings[13]
      LicenseStatus.SUBSCRIBED -> strings[7]
      LicenseStatus.UNKNOWN -> strings[11]
    }
  }

}
