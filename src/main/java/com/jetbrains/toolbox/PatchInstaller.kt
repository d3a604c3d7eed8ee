/*
 * Installs a product into targetDir, trying a patch bundle first and falling back to a full
 * download. install runs update and then, unless the result is FAILED, writes the product record
 * to stateFile. update reads stateFile first and returns ALREADY_HERE when the recorded product
 * already matches. Otherwise it clears and recreates targetDir and downloads the patches into a
 * temp directory for ComponentInstaller. If that does not succeed, it clears the directory again
 * and applyUpdate downloads the whole product and runs ToolboxUpdater. All messages are looked up
 * by index in a string table that is decoded once in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class PatchInstaller(
    private val product: ProductInfo,
    private val patches: ItemBundle?,
    private val targetDir: File,
    private val stateFile: File,
    private val progress: ProgressController,
    private val config: SettingsFile,
    private val steps: List<ToolboxActionBase>,
) {

    companion object {
        /**
         * Decoded once when the class is initialised; every strings[n] below is an index into this
         * table.
         */
        private val strings: Array<String> = decodeStrings()

        /** Checks installations and patches before a patch is applied to them. */
        val checker = PatchInstaller2()

        // Two segments of length-prefixed chunks; each segment has its own first chunk length and xor key
        @JvmStatic
        private fun decodeStrings(): Array<String> {
            // The capacity of 54 bounds the indexes callers may use, and strings[53] is the
            // highest one used.
            val strings: Array<String?> = arrayOfNulls(54)
            var count = 0
            // Each triple holds the encoded text, the length of its first chunk and the xor key
            // for that segment.
            for ((encoded, firstLength, key) in listOf(Triple("", 2, 30), Triple("", 27, 37))) {
                var size = firstLength
                var idx = 0
                while (true) {
                    // After each chunk, the code of the next character gives the next chunk's
                    // length, so lengths sit between the data chunks; a length char of code 5
                    // means the next five chars form one string.
                    strings[count++] = decodeChunk(key, unmaskShort(encoded.substring(idx, idx + size)))
                    idx += size
                    if (idx >= encoded.length) break
                    size = encoded[idx].code
                    idx++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        @JvmStatic
        private fun unmaskShort(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character chunks receive the extra xor with 0x67 before the per-position
            // mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        @JvmStatic
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and is xored with the segment key; for key 30
                // at index 8, 8 % 7 is 1, which selects 34, and 30 xor 34 gives 60.
                val mask = when (index % 7) {
                    0 -> 49
                    1 -> 34
                    2 -> 30
                    3 -> 15
                    4 -> 67
                    5 -> 78
                    else -> 103
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * A FAILED result returns before stateFile is touched, so update finds a stale or absent
     * record next time and reinstalls.
     */
    internal fun install(): UpdateRequest {
        val result = update()
        if (result.kind == Platform2.FAILED) return result
        try {
            FileStore.writeFile(stateFile, product.withSignature())
        } catch (ex: Throwable) {
            // Keeps the kind and mode of the update but passes false and a message naming
            // stateFile when the record cannot be written.
            return UpdateRequest(result.kind,
                strings[35] +
                        stateFile + strings[0] + ex.message, result.mode, false)
        }
        Logger.debug("${strings[26]}${product.name} ${product.channel}${strings[34]}$targetDir.")
        return result
    }

    internal fun update(): UpdateRequest {
        // A missing or unreadable state file is only logged and falls through to a full install
        // path.
        if (stateFile.exists()) {
            val stateNode = try { FileStore.readFile(stateFile) } catch (ex: Throwable) {
                Logger.info(ex, "${strings[10]}$stateFile")
                null
            }
            if (stateNode != null) {
                val state = ProductInfo(stateNode)
                // A matching product returns ALREADY_HERE when ResourceVerifier reports a shared
                // entry, or when there are no patches to apply; with patches it only warns and
                // goes on to reinstall.
                if (state.isSameProduct(product)) {
                    if (!ResourceVerifier.sharesEntry(state, product)) {
                        if (patches == null || patches.entries.isEmpty()) {
                            Logger.info(strings[47])
                            return UpdateRequest(Platform2.ALREADY_HERE)
                        }
                        Logger.warn("${strings[29]}$targetDir")
                    } else {
                        Logger.debug(strings[6])
                        return UpdateRequest(Platform2.ALREADY_HERE)
                    }
                }
            }
        }
        // A failure to prepare the directory aborts with FAILED before anything is downloaded.
        try { prepareTargetDir() } catch (ex: Throwable) {
            Logger.info("${strings[7]}${ex.message}")
            return UpdateRequest(Platform2.FAILED, "${strings[14]}${ex.message}")
        }
        val mode: PatchMode
        if (patches != null) {
            // Exceptions escaping applyPatches are reported as FAILED with mode FAILED_DOWNLOAD,
            // whereas a download failure inside it returns FAILED_DOWNLOAD and triggers the
            // fallback below.
            mode = try { applyPatches(patches) } catch (ex: Throwable) {
                Logger.warn("${strings[50]}${ex.message} $patches")
                return UpdateRequest(Platform2.FAILED, ex.message ?: strings[17], PatchMode.FAILED_DOWNLOAD)
            }
            if (mode == PatchMode.SUCCEEDED) {
                return UpdateRequest(Platform2.SUCCEEDED, "", mode)
            }
            Logger.warn("${strings[30]}${
                if (mode == PatchMode.FAILED_DOWNLOAD) strings[2] else strings[31]
            }${strings[38]}")
            // A failed patch run may leave partial files, so targetDir is cleared again before the
            // full download.
            try { prepareTargetDir() } catch (ex: Throwable) {
                Logger.info("${strings[14]}${ex.message}")
                return UpdateRequest(Platform2.FAILED, "${strings[14]}${ex.message}")
            }
        } else {
            mode = PatchMode.NO_PATCHES
        }
        // The returned mode tells callers whether the full download followed a patch failure or
        // there were no patches.
        return try {
            applyUpdate()
            UpdateRequest(Platform2.SUCCEEDED, "", mode)
        } catch (ex: Throwable) {
            UpdateRequest(Platform2.FAILED, "${ex.message ?: strings[11]}", mode)
        }
    }

    fun applyUpdate() {
        // The temp directory is removed in the finally block whether the download and unpacking
        // succeed or not.
        val tmpDir = Files.createTempDirectory(strings[41]).toFile()
        try {
            val tmpFile = File(tmpDir, strings[45])
            progress.update(InstallState.NORMAL, product.size, formatTitle(strings[24]))
            with(HttpDownloader(config)) {
                try { download(product.toItem(), tmpFile, progress) } catch (ex: Throwable) {
                    Logger.info(ex, "${strings[12]}${ex.message}")
                    fail("${strings[46]}${ex.message}", ex)
                }
                // Switches progress to indeterminate with a total of 1 while ToolboxUpdater
                // unpacks the product into targetDir.
                progress.update(InstallState.INDETERMINATE, 1L, formatTitle(strings[36]), false)
                try { ToolboxUpdater(product, tmpFile, targetDir).performAction() } catch (ex: Throwable) {
                    Logger.info(ex, "${strings[28]}${ex.message}")
                    fail("${strings[52]}${ex.message}", ex)
                }
            }
        } finally { tmpDir.deleteRecursively() }
        Logger.debug("${strings[5]}${product.name} ${product.channel}${strings[32]}$targetDir.")
    }

    private fun applyPatches(bundle: ItemBundle): PatchMode {
        val downloader = HttpDownloader(config)
        val tmpDir = Files.createTempDirectory(strings[18]).toFile()
        try {
            // Progress covers all patch downloads together; entries of size 10, 20 and 30 give a
            // total of 60.
            var total = 0L
            bundle.entries.forEach { delta ->
                total += delta.size
            }
            progress.update(InstallState.NORMAL, total, formatTitle(strings[42]))
            val parts = mutableListOf<Pair<SettingsHolder, File>>()
            bundle.entries.forEach { remote ->
                val dst = File(tmpDir, "${strings[51]}${1 + parts.size}")
                if (progress.isRunning()) fail(strings[21])
                Logger.trace("${strings[9]}$remote")
                try {
                    downloader.download(remote.toItem(), dst, progress)
                } catch (ex: Throwable) {
                    Logger.info(ex, "${strings[40]}$remote${strings[27]}${ex.message}")
                    // Returning inside forEach leaves applyPatches at the first failed download,
                    // skipping the remaining entries; the finally block still deletes tmpDir.
                    return PatchMode.FAILED_DOWNLOAD
                }
                parts.add(remote to dst)
            }
            Logger.debug(strings[19])
            progress.update(InstallState.INDETERMINATE, 1L, formatTitle(strings[8]), false)
            return try {
                // Parts stay in bundle order, each paired with its file; any exception here
                // becomes FAILED, so update falls back to a full download.
                ComponentInstaller(bundle.info, parts, targetDir, steps).install()
                PatchMode.SUCCEEDED
            } catch (ex: Throwable) {
                Logger.warn(ex, "${strings[23]}${ex.message}")
                PatchMode.FAILED
            }
        } finally { tmpDir.deleteRecursively() }
    }

    /**
     * A product with displayName A and version 2 yields "A 2 " followed by s.
     */
    private fun formatTitle(s: String) = "${product.displayName} ${product.version} $s"

    private fun prepareTargetDir() {
        try {
            DirectoryCleaner.clear(targetDir)
        } catch (ex: Throwable) {
            Logger.debug(ex, "${strings[48]}$targetDir ${ex.message}")
            fail("${strings[43]}$targetDir", ex)
        }
        // The result of mkdirs is ignored; the exists check that follows decides whether
        // preparation succeeded.
        targetDir.mkdirs()
        if (!targetDir.exists()) {
            Logger.debug("${strings[15]}$targetDir")
            fail("${strings[37]}$targetDir")
        }
    }

    /**
     * Builds the full-package item from the product path, size and checksum source.
     */
    private fun ProductInfo.toItem() = VersionedKey(
        path, size,
        checksumSource(),
    )

    /**
     * Patch entries are addressed by url instead of path.
     */
    private fun SettingsHolder.toItem() = VersionedKey(
        url, size,
        asChecksumSource(),
    )

    private fun HttpDownloader.download(
        item: VersionedKey,
        out: File,
        ctrl: ProgressController,
    ) {
        val src = item.key
        Logger.trace("${strings[39]}$src")
        Logger.debug("${strings[20]}$item")
        // Only a ResponseHeaders result counts as success; for any other result an ErrorResponse
        // supplies its own error text, and anything else uses a table message.
        when (val res = download(src, out, item.version, ctrl)) {
            is ResponseHeaders -> {}
            else -> {
                if (ctrl.isRunning()) fail(strings[16])
                fail(if (res is ErrorResponse) res.error else strings[1])
            }
        }
        // The checksum is verified against item.source only after the file has been written to
        // out.
        try { ResourceVerifier.verifyFile(item.source, out) } catch (ex: Throwable) {
            fail("${strings[53]}${ex.message}", ex)
        }
    }
}
