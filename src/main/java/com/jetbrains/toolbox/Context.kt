package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

/**
 * One installation of a tool: the product descriptor kept in the metadata file of its install directory, with the
 * paths it was found at. [fromMetadata] builds the ones this program installed, [create] the ones found installed
 * elsewhere ("portable": not this program's to change).
 */
class Context(private val app: App) {
    private val node: fR
        get() = app.withSignature()

    /** The directory the tool is installed in. */
    val installPath: String
        get() = node.a(INSTALL_PATH).optString()

    /** The application's root: the bundle inside [installPath] on macOS, else [installPath] itself. */
    val installDir: File
        get() = File(node.a(ROOT_PATH).optString(installPath))

    /** The installation's directory name next to the tool's other installations, or the label of a portable one. */
    val tag: String
        get() = node.a(TAG).optString()

    val id: String
        get() = app.name

    val name: String
        get() = app.displayName

    val version: String
        get() = app.version

    val channel: String
        get() = app.channel

    val buildNumber: String
        get() = app.build.toString()

    val applicationType: String
        get() = app.settings.applicationType

    /** Whether the descriptor is complete and the install directory is there. */
    val isValid: Boolean
        get() = app.isValid && File(installPath).isDirectory

    /** An explicit choice from the metadata to launch the tool elevated, or null when it makes none. */
    val runAsAdministrator: Boolean?
        get() = node.a(RUN_AS_ADMINISTRATOR)?.takeIf { it.m() }?.p()

    fun app(): App = app

    /** The metadata JSON, with the paths of this installation. */
    fun metadata(): fR = node

    /** The installation's directory record: `<tool>/<tag>` in the apps folder, or the install directory of a portable one. */
    fun provider(): CacheRequest {
        val directory = File(installPath).absoluteFile
        return CacheRequest(isPortable(), if (isPortable()) directory else directory.parentFile ?: directory, id, tag)
    }

    fun isPortable(): Boolean = node.a(PORTABLE).optBoolean()

    /** Whether the installation is still on disk. */
    fun isActive(): Boolean = File(installPath).isDirectory

    /** The launcher of a portable installation, else the application's root. */
    fun executableFile(): File = node.a(LAUNCHER)?.takeIf { it.l() }?.let { File(it.t()) } ?: installDir

    /** The uninstaller that came with a portable installation, if it has one. */
    fun helperPath(): String? = if (!isPortable()) null else installDir.walk().maxDepth(2).firstOrNull {
        it.isFile && it.name.startsWith(UNINSTALLER, ignoreCase = true) && it.extension.equals(EXE, ignoreCase = true)
    }?.path

    fun isSameAs(other: Context): Boolean = File(installPath).absoluteFile == File(other.installPath).absoluteFile

    /** Whether [descriptor] is this installation's signed descriptor. */
    fun matches(descriptor: fR): Boolean = app.withSignature(true) == descriptor

    /** This installation with the explicit choice to launch it elevated, or not. */
    fun withFlag(runAsAdministrator: Boolean): Context = Context(App(node.B().apply { a(RUN_AS_ADMINISTRATOR, runAsAdministrator) }))

    override fun equals(other: Any?): Boolean = other is Context && app == other.app

    override fun hashCode(): Int = app.hashCode()

    override fun toString(): String = "$id $version ($installPath)"

    companion object {
        private const val METADATA_FILE = ".metadata.json"
        private const val MARKER_FILE = ".marker"
        private const val INSTALL_PATH = "installPath"
        private const val ROOT_PATH = "rootPath"
        private const val TAG = "tag"
        private const val PORTABLE = "portable"
        private const val LAUNCHER = "launcher"
        private const val RUN_AS_ADMINISTRATOR = "runAsAdministrator"
        private const val UNINSTALLER = "uninstall"
        private const val EXE = "exe"

        /**
         * Builds the context of a tool this program installed, from the [metadata] found in [installPath].
         *
         * @param rootPath the application's root inside [installPath]
         * @param tag the name of the installation's directory
         */
        fun fromMetadata(metadata: fR, installPath: String, rootPath: String, tag: String): Context =
            build(metadata, installPath, rootPath, tag, false, null)

        /**
         * Builds the context of a tool found installed in [installPath], from its product's [config].
         *
         * @param launcher the tool's launcher, when known
         */
        fun create(config: fR, installPath: String, displayedVersion: String, launcher: String?): Context =
            build(config, installPath, installPath, displayedVersion, true, launcher)

        /** The file in [installPath] that keeps the tool's metadata. */
        fun metadataFile(installPath: String): File = File(installPath, METADATA_FILE)

        /** The marker file in [installDir] that must not follow the installation when it is copied. */
        fun markerFile(installDir: File): File = File(installDir, MARKER_FILE)

        /** By name, then newest version first, then by tag. */
        fun comparator(): Comparator<Context> =
            compareBy<Context> { it.name }.then(compareBy(App.VersionComparator) { it.app }).thenBy { it.tag }

        private fun build(
            metadata: fR,
            installPath: String,
            rootPath: String,
            tag: String,
            portable: Boolean,
            launcher: String?,
        ): Context {
            val node = metadata.B()
            node.a(INSTALL_PATH, installPath)
            node.a(ROOT_PATH, rootPath)
            node.a(TAG, tag)
            node.a(PORTABLE, portable)
            if (launcher != null) {
                node.a(LAUNCHER, launcher)
            }
            return Context(App(node))
        }
    }
}
