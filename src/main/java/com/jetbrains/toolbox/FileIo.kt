/*
 * Gathers Windows helpers in one singleton: quoting command-line arguments and launching a program
 * through ShellExecute, reading the user's environment block, managing start-menu shortcuts,
 * reading and writing the registry, pulling the largest icon out of an executable, and querying
 * running processes. Every log message, registry path and value name is taken from the strings
 * array, which is filled in when the object is initialized. The registry helpers catch
 * Win32Exception, log it at info level and return an empty string, false or an empty list. Many
 * entry points check PlatformInfo2.isWindows and return early with a neutral result on other
 * platforms.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.Win32Psapi
import com.jetbrains.toolbox.interop.Win32Userenv
import com.kichik.pecoff4j.constant.ResourceType
import com.kichik.pecoff4j.io.PEParser
import com.kichik.pecoff4j.resources.GroupIconDirectory
import com.kichik.pecoff4j.util.ResourceHelper
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * Object properties are initialized in declaration order, so strings must stay above every
 * property that indexes it, such as defaultShortCutName and envVariableNames, or those would read
 * from a null array.
 */
object FileIo {

    // masked strings, decoded once when the object is initialized
    private val strings: Array<String> = decodeStrings()

    /**
     * Supplies the charset for defaultCharsetHolder. It reads the system property named by
     * strings[2] and falls back to the JVM default charset when the named charset cannot encode.
     */
    private class CharsetResolver : (()-> Charset) {
        override fun invoke(): Charset {
            val charset = Charset.forName(System.getProperty(strings[2]))
            return if (!charset.canEncode()) Charset.defaultCharset() else charset
        }

    }


    /**
     * Space, double quote, newline and tab are the only characters that force quoting; the empty
     * string is handled separately by quoteArgument.
     */
    private val String.needsQuoting get() = any { it == ' ' || it == '"' || it == '\n' || it == '\t' }

    /**
     * An empty argument maps to strings[91], and an argument without special characters is
     * returned unchanged. Any other argument is wrapped in double quotes and walked one run of
     * backslashes plus its following character at a time.
     */
    private fun String.quoteArgument(): String {
        if (isEmpty()) {
            return strings[91]
        }
        else if (!needsQuoting) {
            return this
        }
        return buildString {
            append('"') // opening quotation mark

            var c = 0
            while (c < length) {
                // Counts the run of backslashes in front of the next non-backslash character, so
                // that the branches below can choose how the run is written.
                var backslashes = 0

                // Skip over backslashes.
                while (c < length) {
                    when (get(c)) {
                        '\\' -> {
                            c++
                            backslashes++
                        }
                        else -> break
                    }
                }

                // Reaching the end here means the argument ended in backslashes, which sit just
                // before the closing quote appended below.
                if (c == length) {
                    // Escape all backslashes (but half of them are literal).
                    append("".repeat(backslashes * 2))
                } else {
                    // The next character decides the case: a double quote takes the branch that
                    // also emits the quote, while any other character is copied as it is.
                    when (get(c)) {
                        '"' -> {
                            // Escape all backslashes and the following double quotation mark.
                            append("".repeat(backslashes * 2 + 1))
                            append('"')
                        }
                        else -> {
                            // Escape all backslashes, but let the terminating double quotation mark we add below be
                            // interpreted as a metacharacter.
                            append("".repeat(backslashes))
                            append(get(c))
                        }
                    }
                }

                // Moves past the character handled above; when the backslash run reached the end,
                // this pushes c past length and the outer loop stops.
                c++
            }

            append('"') // closing quotation mark
        }
    }

    /**
     * Quotes each argument separately and joins them with single spaces; for example ["a b", "c"]
     * becomes "a b" in quotes followed by c, i.e. `"a b" c`.
     */
    fun joinArguments(arguments: List<String>) = arguments.joinToString(" ") { it.quoteArgument() }

    fun launchElevated(executable: File, arguments: List<String>, exeCwd: File) {
        // The executable appears in the log line only; the parameters handed to ShellExecute below
        // leave it out, because it is passed as the file argument.
        Logger.debug(strings[95] + joinArguments(listOf(executable.path) + arguments) + strings[74] + exeCwd)
        // Uses strings[67] as the verb, exeCwd as the working directory and showWindowFlag as the
        // show-command argument.
        Shell32.INSTANCE.ShellExecute(null, strings[67], executable.path, joinArguments(arguments), exeCwd.path, showWindowFlag)
    }

    val relevantEnvironment: Map<String, String>
        get() {
            // Starts from the user's own environment block, then overwrites or adds only the names
            // in envVariableNames with their values from the current process, so those names
            // follow this process.
            val map = readUserEnvironment().toMutableMap()
            System.getenv().forEach { (key, value) ->
                if (envVariableNames.contains(key)) {
                    map[key] = value
                }
            }
            return map
        }

    // variables taken over from the current process environment
   private val envVariableNames = listOf(
       strings[77], strings[46], strings[63], strings[28], strings[12], strings[62], strings[2], strings[79],
       strings[27], strings[9], strings[49], strings[26], strings[73], strings[90], strings[47], strings[15],
       strings[10], strings[13], strings[36], strings[98], strings[33], strings[75], strings[24]
   )

    // number of UTF-16 units before the terminating zero
    private fun wideStringLength(pointer: Pointer): Int {
        // Offsets are in bytes, two per UTF-16 unit; for "A=1" the units at bytes 0, 2 and 4 are
        // non-zero and the one at byte 6 is zero, giving 3.
        var length = 0L
        while (pointer.getShort(length * 2) != 0.toShort()) {
            length++
        }
        return length.toInt()
    }

    /**
     * Opens the current process token, asks Userenv for that user's environment block and parses
     * it into a map. The token and the block are released in the finally section whether parsing
     * succeeds or throws.
     */
    private fun readUserEnvironment(): Map<String, String> {

        val token = WinNT.HANDLEByReference()
        if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_READ, token)) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }

        val environmentBlock = PointerByReference()

        if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(environmentBlock, token.value, false)) {
            // The token is already open at this point, so it is closed before the exception
            // leaves, because the finally below does not cover this step.
            throw Win32Exception(Kernel32.INSTANCE.GetLastError()).also { Kernel32Util.closeHandleRef(token) }
        }

        try {
            var current = environmentBlock.value
            val ret = mutableMapOf<String, String>()

            while (true) {
                // The block is a series of zero-terminated UTF-16 strings that ends with an empty
                // one, so a zero first unit marks the end.
                if (current.getShort(0) == 0.toShort()) {
                    break
                }

                val length = wideStringLength(current)
                // Copies length * 2 bytes, leaving out the terminator, and decodes them as
                // little-endian UTF-16.
                val variable = String(current.getByteArray(0, length * 2), Charsets.UTF_16LE)

                // Entries without '=' are logged and skipped. Otherwise the text is split at the
                // first '=', so "A=b=c" gives key A and value b=c, and a repeated key keeps its
                // later value.
                if (!variable.contains('=')) {
                    Logger.warn(strings[25] + variable)
                }
                else {
                    ret[variable.substringBefore('=')] = variable.substringAfter('=')
                }

                // Steps past the string plus its two-byte terminator; after "A=1" the next entry
                // starts 3 * 2 + 2 = 8 bytes further on.
                current = current.share((length * 2 + 2).toLong())
            }

            return ret
        }
        finally {
            // Each release step has its own catch, so a failure closing the token still lets the
            // block be destroyed, and neither failure replaces the returned map.
            try {
                Kernel32Util.closeHandleRef(token)
            }
            catch (ex: Throwable) {
                Logger.warn(ex, strings[52] + ex.message)
            }
            try {
                if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(environmentBlock.value)) {
                    throw Win32Exception(Kernel32.INSTANCE.GetLastError())
                }
            }
            catch (ex: Throwable) {
                Logger.warn(ex, strings[52] + ex.message)
            }
        }
    }


    /**
     * Creates a shortcut in the start menu directory
     *
     * @param fileName path of an existing shortcut, otherwise the shortcut name inside that directory
     */
    @Suppress("UNUSED_VARIABLE") fun createStartMenuShortcut(fileName: String, description: String, targetPath: String) {
        // Any failure is logged with the target path and swallowed, so callers get no signal that
        // the shortcut was not written.
        try {
            val windowsShortcutDirectory = startMenuDirectory
            // Makes sure the strings[61] subdirectory of the start menu exists before any shortcut
            // is resolved or written.
            windowsShortcutDirectory.resolveChild(strings[61]).mkdirs()
            // A fileName that already exists as a file is used as given; otherwise the name is
            // resolved under the start menu directory.
            val shortcut = File(fileName).takeIf { it.exists() } ?: windowsShortcutDirectory.resolveChild(fileName)
            val shortcutTarget = readShortcut(shortcut)
            // The write is skipped only when the existing shortcut already has both the same
            // target and the same description.
            if (shortcutTarget != null && shortcutTarget.target == targetPath && shortcutTarget.description == description) {
                // shortcut already exists
                return
            }
            NativeInteropWin32.INSTANCE.createLnkFile(WString(shortcut.absolutePath), WString(targetPath), WString(description))
        }
        catch (ex: Throwable) {
            Logger.warn(ex, strings[86] + targetPath)
            return
        }

    }

    /**
     * Resolves the name under the start menu directory only, and Files.deleteIfExists makes a
     * missing shortcut a no-op.
     */
    fun deleteShortcut(shortcutName: String) {
        Files.deleteIfExists(startMenuDirectory.resolveChild(shortcutName).toPath())
    }

    /**
     * Looked up again on every access through the known-folder API.
     */
    private val startMenuDirectory: File get() = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Programs))

    /**
     * Read shortcut that was created by [createStartMenuShortcut]
     */
    fun readShortcut(shortcut: File): TargetDescription? {
        // Returns null in three cases: the file does not exist, it has no target, or any exception
        // is thrown while it is read.
        if (!shortcut.exists()) {
            return null
        }

        try {
            val info = NativeInteropWin32.INSTANCE.readLnkFile(WString(shortcut.absolutePath))
            // Target and description are copied into Kotlin strings before freeLnkInfo releases
            // the native structure they come from.
            val target = info.target?.toString()
            val description = info.description?.toString() ?: strings[69]
            NativeInteropWin32.INSTANCE.freeLnkInfo(info)
            if (target.isNullOrEmpty()) return null

            return TargetDescription(target, description)
        }
        catch (ex: Throwable) {
            Logger.warn(ex, strings[92] + shortcut)
            return null
        }
    }


   /**
     * creates a shortcut to start menu directory
     */
    @Suppress("UNUSED_VARIABLE")
    fun createDefaultShortcut() {
        if (!PlatformInfo2.isWindows) {
            return
        }
        val datadir = PlatformInfo2.dataDir
        // Points the default shortcut at the data directory, with strings[80] as its description.
        createStartMenuShortcut(defaultShortCutName, strings[80], datadir.path)

    }

    fun deleteDefaultShortcut() {
        deleteShortcut(defaultShortCutName)
    }


    /**
     * ensures that the registry entry is there
     */
    fun ensureRegistryEntry() {
        if (!PlatformInfo2.isWindows) {
            return
        }
        val datadir = PlatformInfo2.dataDir
        // The expected value is the data directory path followed by strings[0].
        val expected = "" + datadir.path + strings[0]
        val value = readRegistryString(RegistryHive.HKCU, strings[37], strings[71])
        // readRegistryString returns "" on any read failure, so a missing value also leads to the
        // write below.
        if (value != expected) {
            writeRegistryValue(RegistryHive.HKCU, strings[57], strings[61], expected)
        }
    }

    /**
     * removes entry to registry if present
     */
    fun removeRegistryEntryIfPresent() {
        if (!PlatformInfo2.isWindows) {
            return
        }
        val value = readRegistryString(RegistryHive.HKCU, strings[57], strings[61])
        // A value that exists but is empty looks the same as a missing one here, so it is left in
        // place.
        if (value.isNotEmpty()) {
            deleteRegistryValue(RegistryHive.HKCU, strings[57], strings[61])
        }
    }

    /**
     * [hive] registry hive
     * [key] like "SOFTWARE\\Microsoft\\Windows\\CurrentVersion"
     */
    fun readRegistryString(hive: RegistryHive,
                           key: String,
                           valueName: String,
                           useWow6432: Boolean = false): String {
        try {
            val regKey = WinReg.HKEYByReference()
            // The WOW64 flag chooses between the 32-bit and the 64-bit registry view, and the
            // 64-bit view is the default.
            val ret = Advapi32.INSTANCE.RegOpenKeyEx(
                hive.hkey,
                key,
                0,
                WinNT.KEY_READ or (if (useWow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY),
                regKey
            )
            if (ret != 0) {
                throw Win32Exception(ret)
            }
            try {
                // The empty subkey reads from the key opened above. A missing value becomes "",
                // and values that are not strings are turned into text with toString.
                return (Advapi32Util.registryGetValue(regKey.value, "", valueName) ?: "").toString()

            }
            finally {
                // Closing happens in finally, so the key handle is released even when reading the
                // value throws.
                Advapi32Util.registryCloseKey(regKey.value)
            }
        }
        catch (ex: Win32Exception) {
            // Only Win32Exception is caught and logged; other exception types propagate to the
            // caller.
            Logger.info(strings[21] + hive.name + '\\' + key + strings[22]
                    + valueName + strings[54] + ex.message)
        }
        return ""
    }

    /**
     * [hive] registry hive
     * [key] like "SOFTWARE\\Microsoft\\Windows\\CurrentVersion"
     */
    fun writeRegistryValue(hive: RegistryHive,
                           key: String,
                           valueName: String,
                           value: String,
                           useWow6432: Boolean = false): Boolean {

        try {
            val permissions = if (useWow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
            // Creates the key first so that setting the value also works when the key did not
            // exist yet; success gives true and a Win32 failure gives false.
            Advapi32Util.registryCreateKey(hive.hkey, key, permissions)
            Advapi32Util.registrySetStringValue(hive.hkey, key, valueName, value, permissions)
            return true
        }
        catch (ex: Win32Exception) {
            Logger.info(strings[4] + hive.name + '\\' + key + strings[93]
                    + valueName + strings[44] + ex.message)
            return false
        }
    }

    fun deleteRegistryKey(hive: RegistryHive, key: String) {
        try {
            // Unlike the other helpers, this one passes no WOW64 flag; failures are logged and not
            // rethrown.
            Advapi32Util.registryDeleteKey(hive.hkey, key)
        }
        catch (ex: Win32Exception) {
            Logger.info(strings[16] + hive.name + '\\' + key + strings[65] + ex.message)
        }
    }

    fun deleteRegistryValue(hive: RegistryHive, key: String, valueName: String) {
        try {
            Advapi32Util.registryDeleteValue(hive.hkey, key, valueName)
        }
        catch (ex: Win32Exception) {
            Logger.info(strings[88] + hive.name + '\\' + key + strings[93]
                    + valueName + strings[44] + ex.message)
        }
    }

    /**
     * [hive] registry hive
     * [key] like "SOFTWARE\\Microsoft\\Windows\\CurrentVersion"
     */
    fun listRegistrySubkeys(hive: RegistryHive,
                            key: String,
                            useWow6432: Boolean = false): List<String> {

        try {
            // Any Win32 failure, such as a missing key, gives an empty list, so a caller cannot
            // tell it apart from a key with no subkeys.
            return Advapi32Util.registryGetKeys(hive.hkey, key,
                if (useWow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).toList()
        }
        catch (ex: Win32Exception) {
            Logger.info(strings[30] + hive.name + '\\' + key + strings[3] + ex.message)
            return emptyList()
        }
    }

    /**
     * [hive] registry hive
     * [key] like "SOFTWARE\\Microsoft\\Windows\\CurrentVersion"
     */
    fun listRegistryValues(hive: RegistryHive,
                           key: String,
                           useWow6432: Boolean = false): List<String> {

        try {
            // Returns only the value names; the values read along with them are discarded.
            return Advapi32Util.registryGetValues(hive.hkey, key,
                if (useWow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).keys.toList()
        }
        catch (ex: Win32Exception) {
            Logger.info(strings[43] + hive.name + '\\' + key + strings[3] + ex.message)
            return emptyList()
        }
    }

    // the names other parts call the registry helpers above by
    fun readRegistryValue(hive: RegistryHive, key: String, valueName: String, useWow6432: Boolean = false) =
        readRegistryString(hive, key, valueName, useWow6432)

    fun readValue(hive: RegistryHive, key: String, valueName: String) = readRegistryString(hive, key, valueName)

    fun addRegistryEntry(hive: RegistryHive, key: String, valueName: String, value: String) =
        writeRegistryValue(hive, key, valueName, value)

    fun removeRegistryEntry(hive: RegistryHive, key: String, valueName: String) = deleteRegistryValue(hive, key, valueName)

    fun listSubKeys(hive: RegistryHive, key: String, useWow6432: Boolean = false) = listRegistrySubkeys(hive, key, useWow6432)

    fun listValueNames(hive: RegistryHive, key: String) = listRegistryValues(hive, key)

    fun registerApplication(path: String, fileName: File): Boolean {
        // Performs three writes under strings[53] + path: its default value, the value
        // strings[66], and the default value of subkey strings[50], which holds the quoted
        // executable path followed by strings[101].
        return writeRegistryValue(RegistryHive.HKCU,
                           strings[53] + path,
            "",
            strings[85] + path + strings[6]
        ) and
        // The Boolean infix `and` does not short-circuit, so all three writes are attempted even
        // after one fails, and the result is true only if all three succeed.
        writeRegistryValue(RegistryHive.HKCU,
            strings[53] + path,
            strings[66],
            strings[100]
        ) and
        writeRegistryValue(RegistryHive.HKCU,
            strings[53] + path + strings[50],
            "",
            joinArguments(listOf(fileName.path)) + strings[101]
        )
    }

    fun unregisterApplication(path: String) : Boolean {
        // Always returns true; a failed delete is only logged by deleteRegistryKey.
        deleteRegistryKey(RegistryHive.HKCU, strings[59] + path)
        return true
    }

    fun revealInExplorer(path: String): Boolean {
        // Returns false on platforms other than Windows without calling native code.
        return when (PlatformInfo2.isWindows){
            true -> NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(path))
            else -> false
        }
    }

    fun hasVisibleWindow(processId: Long): Boolean {
         return NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(processId)
    }

    fun readLargestIcon(file: File): ByteArray? {

        // Parser exceptions are not caught and reach the caller.
        val peFile = PEParser.parse(file)

        val imageData = peFile.imageData

        val root = imageData.resourceTable ?: return null

        val images = ArrayList<ByteArray>()

        val groupIconResources = ResourceHelper.findResources(root, ResourceType.GROUP_ICON)
        // Only the first group-icon resource is examined; if there is no resource table or no
        // group icon, the result is null.
        val groupIconResource = groupIconResources.firstOrNull() ?: return null

        val groupIcon = GroupIconDirectory.read(groupIconResource.data)


        for (index in 0 until groupIcon.count) {
            val entry = groupIcon.getEntry(index)
            // Only entries with width and height 0 are kept, which in the icon directory format
            // means 256 pixels.
            if (entry.width != 0) continue
            if (entry.height != 0) continue

            // Skips the entry when no icon resource has this id or when more than one matches.
            val iconResource = ResourceHelper.findResources(root, ResourceType.ICON, entry.id)?.singleOrNull() ?: continue

            if (isPngData(iconResource.data)) {
                images.add(iconResource.data)
                continue
            }

            // a bare bitmap image gets an icon file header in front
            val icoHeader = byteArrayOf(
                0, 0, 1, 0, 1, 0, // header 6 byte
                0, 0, 0, 0, // width & height 0 (256 pixel), colors, padding
                0, 0, 0, 0, // color planes, bits per pixel
                0, 0, 0, 0, // size
                0x16, 0, 0, 0 // image data offset
            )

            // The header is 6 + 16 = 22 bytes, so the data offset 0x16 (22) points directly after
            // it, while the size field stays 0.
            images.add(icoHeader + iconResource.data)
        }

        // Null when no 256-pixel entry was found.
        if (images.isEmpty()) return null

        var largestIconImage = images.first()

        for (image in images.drop(1)) {
            // "Largest" means the most bytes, and on a tie the earlier image wins.
            if (largestIconImage.size < image.size) largestIconImage = image
        }

        return largestIconImage
    }

   /**
    * Compares the first four bytes with the PNG signature 137, 'P', 'N', 'G'; an array shorter
    * than four bytes throws.
    */
   fun isPngData(bytes: ByteArray): Boolean =
       bytes[0] == 137.toByte() && bytes[1] == 80.toByte() && bytes[2] == 78.toByte() && bytes[3] == 71.toByte()

    /**
     * Always true off Windows; on Windows the native connection check decides.
     */
    fun isUnrestrictedSession(): Boolean {
        if (PlatformInfo2.isWindows) {
            if (!NativeInteropWin32.INSTANCE.isUnrestrictedConnection()) {
                return false
            }
        }
        return true
    }

   /**
    * Resolved once, on the first call to getDefaultCharset; the default lazy mode is synchronized,
    * so concurrent first calls share a single result.
    */
   private val defaultCharsetHolder = lazy(CharsetResolver())

    fun getDefaultCharset(): Charset = defaultCharsetHolder.value

    val currentProcessPath
        get() : String {
            // Stays "" on other platforms.
            var path = ""
            if (PlatformInfo2.isWindows) {
                val pid = Kernel32.INSTANCE.GetCurrentProcessId()
                val hProc = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid)
                var buffer = CharArray(260)
                // Passed in as the buffer capacity of 260 characters, and on return it holds the
                // number of characters written, which trims the buffer below.
                val pathLen = IntByReference(buffer.size)
                Kernel32.INSTANCE.QueryFullProcessImageName(hProc, 0, buffer, pathLen)
                Kernel32.INSTANCE.CloseHandle(hProc)
                buffer = buffer.copyOfRange(0, pathLen.value)
                path = String(buffer)
            }
            return path
        }

    /**
     * @return paths of all running processes
     */
    fun runningProcessPaths(): List<String> {
        if (!PlatformInfo2.isWindows) {
            return emptyList()
        }
        // Up to 1024 process ids fit, and the byte size passed is 1024 * 4 because each id takes
        // four bytes.
        val SIZE = 1024
        val pids = IntArray(SIZE)
        val needed = IntArray(SIZE)

        if (Win32Psapi.INSTANCE != null && Win32Psapi.INSTANCE.EnumProcesses(pids, SIZE * 4, needed)) {
            val kernel32 = Kernel32.INSTANCE
            // Slots that EnumProcesses does not fill remain 0. OpenProcess returns null for
            // processes that cannot be opened, and filterNotNull drops those.
            val handles = pids.map { pid ->
                kernel32.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ, false, pid)
            }.filterNotNull()
            // Each handle is closed right after its name is queried, and paths longer than 256
            // characters are not read.
            return handles.map { handle ->
                val buffer = CharArray(256)
                val bufferSize = IntByReference(256)
                kernel32.QueryFullProcessImageName(handle, 0, buffer, bufferSize)
                kernel32.CloseHandle(handle)
                // Native.toString stops at the first zero character; empty results are then
                // removed, and duplicates are collapsed so that several processes with the same
                // executable give one path.
                Native.toString(buffer) // converting the buffer into string
            }.distinct().filter { it.isNotEmpty() }
        }
        return emptyList()
    }

    /**
     * Passed to ShellExecute as its show-command argument.
     */
    private val showWindowFlag = 1


    /**
     * Shared by createDefaultShortcut and deleteDefaultShortcut, so both act on the same shortcut.
     */
    private val defaultShortCutName: String = strings[1]


    /**
     * Fills 105 slots in two passes over a data string: the first uses key 95 and a first chunk
     * length of 12, the second uses key 52 and a first chunk length of 2. After each chunk, the
     * character that follows gives the length of the next chunk. The unchecked cast at the end
     * assumes that every slot has been filled.
     */
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(105)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 12
        var key = 95
        var index = -1
        var lastPart = false
        while (true) {
            index++
            decoded[count++] = decodeChunk(key, toChunkChars(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                // each chunk is preceded by its length
                chunkLength = data[index].code
                continue
            }
            // The second pass ends the loop; the first pass resets the position, chunk length and
            // key and runs again over the second data string.
            if (lastPart) {
                break
            }
            data = ""
            length = data.length
            chunkLength = 2
            key = 52
            index = -1
            lastPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun toChunkChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A chunk of a single character gets an extra XOR with 0x6b before the positional XOR in
        // decodeChunk.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6b).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven characters, so positions 0 and 7 share 120.
            val mask = when (i % 7) {
                0 -> 120
                1 -> 12
                2 -> 2
                3 -> 63
                4 -> 3
                5 -> 70
                else -> 107
            }
            // Each character is XORed with key XOR mask; for key 95 at position 0 that is 95 xor
            // 120 = 39.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning makes equal results share one String instance.
        return String(chars).intern()
    }


}
