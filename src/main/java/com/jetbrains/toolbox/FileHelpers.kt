/*
 * Shared helpers for files, paths, text and formatting. They copy and move directory trees with
 * fallbacks, sum directory sizes and format byte counts, read key/value files, resolve paths under
 * a base directory, cache icons as data URIs, and provide small string, list, URI and environment
 * utilities. Many patterns, messages and names come from a private string table that decodeStrings
 * fills when the file's class initialises, so every top-level value below depends on that table.
 * PlatformInfo2 switches on Windows-specific behaviour for name validation, moves, path output and
 * environment lookup.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

// String table for this file, decoded from two encoded blobs at class initialisation.
private val strings: Array<String> = decodeStrings()

/**
 * Decodes two packed blobs in turn, each with its own key and first chunk length, into one
 * 101-slot array filled in order; the final cast assumes every slot was written.
 */
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(101)
    var count = 0
    var blob = ""
    var key = 23
    var chunkLength = 4
    var index = -1
    var secondPass = false
    while (true) {
        // Starting at -1 makes the first chunk begin at 0; on later chunks this increment skips
        // the length character read at the end of the previous chunk.
        index++
        decoded[count++] = decryptString(key, toXorChars(blob.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < blob.length) {
            // Each chunk is preceded by a character holding its length
            chunkLength = blob[index].code
            continue
        }
        // The first blob's end only switches to the second; the loop ends after the second.
        if (secondPass) break
        secondPass = true
        blob = ""
        key = 36
        chunkLength = 2
        index = -1
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

/**
 * Times are rendered in the machine's default zone, not UTC.
 */
val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(strings[69])
    .withZone(ZoneId.systemDefault())

/**
 * On Windows an extra fragment is added before the end anchor, so the same name can be valid on
 * one platform and not on another.
 */
private val validNamePattern = Regex(strings[63] +
        (if (PlatformInfo2.isWindows) strings[87] else "") +
        '$')
private val unsafeCharPattern = Regex(strings[27])
private val commentPattern = Regex(strings[25])
/**
 * Keyed by File, filled by toBase64Uri and never evicted.
 */
private val contentCache = ConcurrentHashMap<File, String>()

/**
 * Computed once on first access through ContextFactory; later reads reuse that value.
 */
val instance: ToolboxContext by lazy(ContextFactory)

/**
 * The empty and over-length cases are rejected before the regex runs; for example, a 141-character
 * name returns false without matching.
 */
val String.isValidName: Boolean
    get() = if (isEmpty()) {
        false
    } else if (length > 140) {
        false
    } else {
        validNamePattern.matches(this)
    }

val String.rootPrefix: String?
    get() = when {
        // The checks run in order and the first matching prefix wins; null means no known prefix.
        startsWith(strings[36]) -> strings[32]
        startsWith(strings[37]) -> strings[67]
        startsWith(strings[96]) -> strings[26]
        else -> null
    }

fun File.resolveChild(child: String): File = File(this, child)

fun File.isNonEmptyDirectory(): Boolean {
    if (!isDirectory) return false
    return Files.newDirectoryStream(toPath()).use { it.iterator().hasNext() }
}

/**
 * Null both when no entry has the name and when more than one does.
 */
fun List<Context>.findByName(name: String): Context? =
    singleOrNull { it.name == name }

fun copyLastModified(
    input: File,
    output: File
) {
    val lastModifiedMs = input.lastModified()
    // setLastModified rejects negative times, so only non-negative ones are copied.
    if (lastModifiedMs >= 0) output.setLastModified(lastModifiedMs)
}

fun copyRecursively(input: File, output: File, preserveTime: Boolean = false) {
    try {
        if (input.isDirectory && !output.exists()) output.mkdirs()
        // Walking top-down creates each directory before the files inside it; files keep their
        // attributes, and links are copied rather than followed.
        for (inputFile in input.walkTopDown()) {
            val relativePath = inputFile.toRelativeString(input)
            val outputFile = output.resolveChild(relativePath)
            if (!inputFile.isDirectory) {
                Files.copy(inputFile.toPath(), outputFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
            } else {
                outputFile.mkdirs()
            }
        }
        // Only the root's modification time is carried over.
        if (preserveTime) copyLastModified(input, output)
    } catch (e: Throwable) {
        Logger.warn(e, "${strings[70]}$input${strings[6]}$output${strings[11]}${e.message}${strings[84]}")
        // After any failure the whole tree is copied again with the standard library's copy.
        input.copyRecursively(output)
    }
}

fun directorySize(directory: File): Long {
    var size = 0L
    Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            // Only files reach visitFile, so directory entries add nothing to the total.
            size += Files.size(file)
            return FileVisitResult.CONTINUE
        }
    })
    return size
}

fun Long.formatBytes(series: Int = 0): String {
    return formatSize(toDouble(), series)
}

fun formatSize(size: Double, series: Int = 0, units: Boolean = true): String {
    var value = size
    val suffixes = if (units) listOf(
        strings[49],
        strings[1],
        strings[64],
        strings[39]
    ) else listOf("", "", "", "")
    // Divides by 1024 until the value drops below 1024; for example, 1536 becomes 1.5 with the
    // second suffix. series is spliced into the format pattern.
    for (suffix in suffixes) {
        if (value < 1024) {
            val formatted = String.format(strings[99] + series + "f", value)
            return formatted + suffix
        }
        value /= 1024.0
    }
    // Values still at or above 1024 after all four steps get the last suffix.
    val formatted = String.format(strings[51] + series + "f", value)
    return formatted + (if (units) strings[35] else "")
}

fun File.moveFile(newFile: File, mandatory: Boolean = true) {
    // Tries a plain rename first, then MoveFileEx on Windows; only after both fail does mandatory
    // decide between throwing and copying.
    if (renameTo(newFile)) return
    if (PlatformInfo2.isWindows && Kernel32.INSTANCE.MoveFileEx(canonicalPath, newFile.canonicalPath, WinDef.DWORD(1L))) return
    if (!mandatory) throw Exception("${strings[82]}$this${strings[19]}$newFile")
    try {
        // Copies with the time kept, then deletes the source; a failure in either step is rethrown
        // with both paths.
        copyRecursively(this, newFile, true)
        this.deleteRecursively()
    } catch (e: Throwable) {
        throw Exception("${strings[40]}$this${strings[6]}$newFile${strings[62]}${e.message}", e)
    }
}

fun File.resolveInside(path: String): File {
    if (strings[65] in path || "" in path) throw IllegalStateException("${strings[21]}$path")
    if (File(path).isAbsolute) throw IllegalStateException("${strings[18]}$path")
    // The canonical form resolves any ".." before the prefix test; for example, base /a with
    // "b/../../c" becomes /c and is refused. The test ignores case on Windows.
    val result = File(this, path).canonicalPath
    if (!result.startsWith(canonicalPath, ignoreCase = PlatformInfo2.isWindows))
        throw IllegalStateException("${strings[73]}$result${strings[71]}${this.path}'")
    return File(result)
}

fun File.findSingleChild(): File {
    // listFiles returns null when this is not a readable directory; exactly one match is required.
    val files = listFiles(DirectoryFilter)
        ?: throw IllegalStateException("${strings[86]}$this${strings[2]}")
    if (files.isEmpty())
        throw IllegalStateException("${strings[76]}$this'")
    if (files.size > 1)
        throw IllegalStateException("${strings[58]}$this${strings[20]}${files.joinToString(transform = FileNameTransform)}")
    return files.single()
}

fun deleteRecursively(file: File) {
    file.deleteRecursively()
}

/** Opens [file] with the application the desktop associates with it. */
fun open(file: File) {
    val opener = when {
        PlatformInfo2.isWindows -> listOf("explorer")
        PlatformInfo2.isMac -> listOf("open")
        else -> listOf("xdg-open")
    }
    // Starts the desktop opener and does not wait for it.
    ProcessBuilder(opener + file.absolutePath).start()
}

fun ByteArray.deserialize(type: String): ObjectNode {
    // The stream is closed once ObjectCodec has parsed it.
    return ByteArrayInputStream(this).use { stream ->
        ObjectCodec.fromStream(stream)
    }
}

fun ObjectNode.serialize(): String =
    ObjectCodec.serialize(this)

fun File.readProperties(): Map<String, String> {
    val properties = linkedMapOf<String, String>()
    // A missing file gives an empty map.
    if (!exists()) return properties
    for (line in readLines()) {
        if (line.startsWith("")) continue
        if (line.isEmpty()) continue
        // A line matching the comment pattern stops the reading unless it is the one line that is
        // skipped.
        if (commentPattern.matchEntire(line) != null) {
            if (line == strings[43]) continue
            break
        }
        // limit = 2 splits only at the first separator, so a value may contain more of them; a
        // repeated key overwrites the earlier value.
        val keyValue = line.split(*charArrayOf(), limit = 2)
        if (keyValue.size != 2) {
            Logger.info("${strings[42]}$this${strings[60]}$line")
            continue
        }
        properties[keyValue[0]] = keyValue[1]
    }
    return properties
}

fun String.toPortablePath(): String {
    return File(replace(strings[100], AppPaths.rootDir.canonicalPath)
        .replace(strings[33], "")
        .replace(strings[66], ""))
        .toRelativePath()
}

fun File.toRelativePath(): String {
    val path = canonicalPath
    // On Windows the full canonical path is kept; elsewhere every occurrence of the root
    // directory's path is removed.
    if (PlatformInfo2.isWindows) return path
    return path.replace(AppPaths.rootDir.canonicalPath, "")
}

fun File.toBase64Uri(): String {
    val cached = contentCache[this]
    if (cached != null) return cached
    val imageData = try {
        // A file with no icon returns an empty string that is not cached; a read failure is logged
        // and encodes empty data, and that result is cached.
        FileIo.readLargestIcon(this) ?: return ""
    } catch (e: Throwable) {
        Logger.info(e, "${strings[48]}$this")
        ByteArray(0)
    }
    val mimeType = if (FileIo.isPngData(imageData)) strings[98] else strings[24]
    val dataUri = strings[74] + mimeType + strings[85] +
        Base64.getEncoder().encodeToString(imageData)
    // putIfAbsent makes concurrent callers for one file get the same string.
    val existing = contentCache.putIfAbsent(this, dataUri)
    return existing ?: dataUri
}

fun String.abbreviate(): String {
    if (isEmpty()) return ""
    // Removes the pattern's characters first, then trims and keeps at most 90 characters.
    val stripped = unsafeCharPattern.replace(this, "")
    val trimmed = stripped.trimStart(*charArrayOf()).trimEnd(*charArrayOf())
    return trimmed.take(90)
}

fun ByteArray?.toHexString(): String {
    // A null array gives an empty string.
    return this?.joinToString(separator = "", transform = HexByteFormatter) ?: ""
}

fun Instant.isAfterEpoch(): Boolean {
    return isAfter(Instant.EPOCH)
}

infix fun <T> List<T>.areEqualLists(other: List<T>): Boolean {
    // The size check comes first because zip stops at the shorter list.
    return if (size != other.size) false else zip(other).all { it.first == it.second }
}

fun URI.parseQuery(): Map<String, String> {
    // A URI without a query gives an empty map.
    val rawQuery = query ?: return emptyMap()
    return rawQuery.split("").mapNotNull { pair ->
        val decoded = pair.split("").map {
            URLDecoder.decode(it, Charsets.UTF_8)
        }
        // Pairs that do not split into exactly two parts are dropped; with repeated names,
        // associate keeps the last value.
        if (decoded.size != 2) return@mapNotNull null
        decoded
    }.associate { (name, value) ->
        name to value
    }
}

fun String.sanitizeString(): String {
    // Escapes first, then unescapes the second pattern's matches; swapping the passes changes the
    // result.
    val escaped = Regex(strings[54]).replace(this, EscapeTransform)
    return Regex(strings[10]).replace(escaped, UnescapeTransform)
}

fun lookupEnv(name: String, default: String): String {
    if (PlatformInfo2.isWindows && name == strings[94]) return System.getenv(strings[57])
    // Lookup order: the environment, then a path under the root directory for three known names,
    // then the given default.
    return System.getenv(name) ?: resolveDefaultPath(name) ?: default
}

private fun resolveDefaultPath(name: String): String? =
    when (name) {
        strings[61] -> AppPaths.rootDir.resolveChild(strings[13]).absolutePath
        strings[45] -> AppPaths.rootDir.resolveChild(strings[83]).resolveChild(strings[75]).absolutePath
        strings[77] -> AppPaths.rootDir.resolveChild(strings[9]).absolutePath
        else -> null
    }

fun ByteArray.digest2(): ByteArray {
    // A new MessageDigest is made for each call, since instances hold state between updates.
    val md = MessageDigest.getInstance(strings[4])
    return md.digest(this)
}

private fun toXorChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        // Only one-character chunks get this extra flip before the rolling XOR.
        chars[0] = (chars[0].code xor 76).toChar()
    }
    return chars
}

private fun decryptString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 77
            1 -> 106
            2 -> 72
            3 -> 6
            4 -> 55
            5 -> 69
            else -> 76
        }
        // The mask repeats every seven positions and is combined with the key of the blob being
        // decoded.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
