/*
 * Reads an XML document stored under a given directory, then either queries it or rewrites entries
 * in it and saves it back. Every tag name, key text and log prefix comes from a table that
 * buildStrings fills once, and members read it only by index. parseXml is the shared entry point:
 * it resolves the child file, parses it, and rejects a root with the wrong tag. saveEntry drops
 * matching key/value pairs, appends fresh ones and writes the file. resolvePaths and
 * findExecutable only read, each pairing a key element with the next sibling that has the value
 * tag.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

object XmlConfigFiles {
  /**
   * Filled eagerly when the object is initialised, so every later lookup is a plain array read.
   */
  private val strings: Array<String> = buildStrings()

  private fun parseXml(file: File): Document {
    val xmlFile = resolveFile(file)
    val path = strings[29] + xmlFile
    val document = try {
      createDocumentBuilder().parse(xmlFile)
    } catch (e: Throwable) {
      // Parse failures go to fail with the resolved path and the parser message, and the original
      // exception is kept as the cause.
      fail(path + strings[3] + e.message, e)
    }
    val name = document.documentElement.tagName
    // The root element's tag must equal the expected table entry; any other document is passed to
    // fail with the tag it found.
    if (name != strings[42]) {
      fail(strings[2] + name)
    }
    return document
  }

  private fun resolveFile(file: File): File {
    return file.resolveChild(strings[43])
  }

  /**
   * getElementsByTagName matches descendants at any depth, and the whole text content must equal a
   * filter entry. If the same text occurs twice, put keeps the later element in document order.
   */
  private fun Document.findElementsByText(filters: Set<String>): Map<String, Element> {
    return buildMap {
      val groups = this@findElementsByText.documentElement.getElementsByTagName(strings[0])
      for (i in 0..<groups.length) {
        val element = groups.item(i) as? Element ?: continue
        val keys = element.getElementsByTagName(strings[1])
        for (j in 0..<keys.length) {
          val keyElement = keys.item(j) as? Element ?: continue
          val text = keyElement.getTextContent()
          if (filters.contains(text)) {
            put(text, keyElement)
          }
        }
      }
    }
  }

  fun saveEntry(
    file: File,
    bundleInfo: BundleInfo,
  ) {
    val document = parseXml(file)
    val elementsByText = document.findElementsByText(
      setOf(
        strings[35],
        strings[30],
        strings[25],
        strings[8],
        strings[14],
        strings[39],
        strings[36],
      ),
    )
    // The value sibling is removed before its key, because a detached key has no next sibling for
    // findNextSiblingByTag to walk to.
    for (elementByText in elementsByText.values) {
      val parent = elementByText.parentNode
      parent.removeChild(elementByText.findNextSiblingByTag(strings[49]))
      parent.removeChild(elementByText)
    }
    // New pairs go into the root's last direct child with that tag, or into a freshly appended
    // group element when there is none.
    val el = document.documentElement.findLastChildByTag(strings[40])
      ?: document.documentElement.appendChild(
        document.createElement(strings[0]),
      ) as Element
    // Elements are appended as alternating key/value pairs, each holding one text node. The bundle
    // version is written under three different keys.
    el
      .appendChild(document.createElement(strings[33]))
      .appendChild(document.createTextNode(strings[34]))
    el
      .appendChild(document.createElement(strings[26]))
      .appendChild(document.createTextNode(bundleInfo.bundleName))
    el
      .appendChild(document.createElement(strings[1]))
      .appendChild(document.createTextNode(strings[47]))
    el
      .appendChild(document.createElement(strings[26]))
      .appendChild(document.createTextNode(strings[22] + bundleInfo.bundleIdentifier))
    el
      .appendChild(document.createElement(strings[1]))
      .appendChild(document.createTextNode(strings[15]))
    el
      .appendChild(document.createElement(strings[26]))
      .appendChild(document.createTextNode(bundleInfo.version))
    el
      .appendChild(document.createElement(strings[1]))
      .appendChild(document.createTextNode(strings[9]))
    el
      .appendChild(document.createElement(strings[26]))
      .appendChild(document.createTextNode(bundleInfo.version))
    el
      .appendChild(document.createElement(strings[1]))
      .appendChild(document.createTextNode(strings[46]))
    el
      .appendChild(document.createElement(strings[26]))
      .appendChild(document.createTextNode(bundleInfo.version))
    el
      .appendChild(document.createElement(strings[1]))
      .appendChild(document.createTextNode(strings[41]))
    el
      .appendChild(document.createElement(strings[26]))
      .appendChild(document.createTextNode(bundleInfo.iconFilePath))
    el
      .appendChild(document.createElement(strings[1]))
      .appendChild(document.createTextNode(strings[37]))
    el
      .appendChild(document.createElement(strings[26]))
      .appendChild(document.createTextNode(bundleInfo.targetLocation))
    // Serialises the edited DOM over the same file that parseXml read.
    XmlTransformerProvider().transform(DOMSource(document), StreamResult(resolveFile(file)))
  }

  fun resolvePaths(file: File): LauncherShortcut {
    // Default icon path, kept unless a key yields an existing file.
    var icnsFilePath = AppPaths.updateDir.resolveChild(strings[12]).absolutePath
    val document = parseXml(file)
    val specs = document.findElementsByText(setOf(strings[41]))
    // The filter holds one text, so the map has at most one entry.
    for (spec in specs.keys) {
      if (spec == strings[41]) {
        // A missing map entry is null, which the nullable receiver turns into a null path. The
        // value must start with a table prefix, otherwise it is skipped.
        val path = specs[spec].findNextSiblingByTag(strings[26])?.textContent
        if (path == null || !path.startsWith(strings[27])) {
          Logger.trace(strings[19] + path)
          continue
        }
        // Resolved against the given directory plus a table prefix, not against the XML file's own
        // location.
        val icnsFile = file.resolveChild(strings[4] + path)
        if (!icnsFile.isFile) {
          Logger.trace(strings[23] + icnsFile)
          continue
        } else {
          Logger.trace(strings[16] + icnsFile)
          icnsFilePath = icnsFile.absolutePath
        }
      }
    }
    return LauncherShortcut(file.absolutePath, icnsFilePath)
  }

  private fun createDocumentBuilder(): DocumentBuilder {
    val documentBuilderFactory = DocumentBuilderFactory.newInstance()
    documentBuilderFactory.setNamespaceAware(true)
    // Besides the two entity features below, one more parser feature named by the table is turned
    // off.
    documentBuilderFactory.setFeature(strings[7], false)
    // external entities are never resolved
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    return documentBuilderFactory.newDocumentBuilder()
  }

  fun findExecutable(file: File): File? {
    val document = parseXml(file)
    val identifiers = document.findElementsByText(setOf(strings[45]))
    val elementByText = identifiers[strings[38]]
    if (elementByText != null) {
      // A missing or empty value returns null before any file system check.
      val relativePath =
        elementByText.findNextSiblingByTag(strings[26])?.textContent.takeUnless { it.isNullOrEmpty() }
          ?: return null
      val executableFile = file.resolveChild(strings[6] + relativePath)
      Logger.trace(strings[11] + executableFile.absolutePath)
      // The file must both exist and be executable; otherwise null is returned.
      if (!executableFile.exists()) {
        return null
      }
      if (!executableFile.canExecute()) {
        return null
      }
      return executableFile
    } else {
      return null
    }
  }

  // starts at the receiver itself and walks the following siblings
  private fun Element?.findNextSiblingByTag(name: String): Element? {
    // A null receiver ends the loop at once and returns null.
    var current: Node? = this
    while (current != null) {
      if ((current as? Element)?.tagName == name) return current as Element
      current = current.getNextSibling()
    }
    return null
  }

  private fun Element.findLastChildByTag(name: String): Element? {
    // Walks backwards so the last matching child wins. Text and other non-element nodes are
    // skipped.
    for (i in this.childNodes.length - 1 downTo 0) {
      val node = this.childNodes.item(i)
      val element = node as? Element ?: continue
      if (element.tagName == name) return element
    }
    return null
  }

  private fun toCharArray(s: String): CharArray {
    val chars = s.toCharArray()
    // Single-character strings get an extra XOR with 112 before the general decoding.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 112).toChar()
    }
    return chars
  }

  private fun decodeString(value: Int, s: CharArray): String {
    for (i in s.indices) {
      // Each character is XORed with the key combined with a constant chosen by position modulo 7.
      // For example, position 8 uses 110 because 8 mod 7 is 1.
      s[i] = (s[i].code xor (value xor (if (i % 7 == 0) 100 else if (i % 7 == 1) 110 else if (i % 7 == 2) 68 else if (i % 7 == 3) 6 else if (i % 7 == 4) 38 else if (i % 7 == 5) 30 else 112))).toChar()
    }
    // Interning makes equal results share one String instance.
    return String(s).intern()
  }

  // Two encoded segments of length-prefixed chunks; the first is decoded with key 36, the second with key 76.
  private fun buildStrings(): Array<String> {
    // Decoded chunks fill the 51 slots in order across both segments.
    val result = Array(51) { "" }
    var arrayIndex = 0
    var toDecode = ""
    var length = toDecode.length
    var keydataIndex = 4
    var inputIndex = -1
    var key = 36
    var secondSegment = false

    while (true) {
      // This skips the length character read on the previous pass. After the first four-character
      // chunk, the character at position 4 gives length n, and the next chunk spans positions 5 to
      // 5+n.
      inputIndex++
      val chunk = toDecode.substring(inputIndex, inputIndex + keydataIndex)
      result[arrayIndex++] = decodeString(key, toCharArray(chunk))
      inputIndex += keydataIndex
      if (inputIndex < length) {
        keydataIndex = toDecode[inputIndex].code
        continue
      }
      if (secondSegment) {
        break
      }
      // Resets for the second segment, whose first chunk is six characters long.
      toDecode = ""
      length = toDecode.length
      keydataIndex = 6
      inputIndex = -1
      key = 76
      secondSegment = true
    }
    return result
  }
}
