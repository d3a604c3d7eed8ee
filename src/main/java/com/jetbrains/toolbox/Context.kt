package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

/**
 * One installation of a tool: the product descriptor kept in the metadata file of its install directory, with the
 * paths it was found at. [fromMetadata] builds the ones this program installed, [create] the ones found installed
 * elsewhere ("portable": not this program's to change).
 */
class Context(private val app: App) {
    private val node: ObjectNode
        get() = app.withSignature()

    /** The directory the tool is installed in. */
    val installPath: String
        get() = node.get(INSTALL_PATH).optString()

    /** The application's root: the bundle inside [installPath] on macOS, else [installPath] itself. */
    val installDir: File
        get() = File(node.get(ROOT_PATH).optString(installPath))

    /** The installation's directory name next to the tool's other installations, or the label of a portable one. */
    val tag: String
        get() = node.get(TAG).optString()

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
        get() = app.isValid && isActive()

    /** An explicit choice from the metadata to launch the tool elevated, or null when it makes none. */
    val runAsAdministrator: Boolean?
        get() = node.get(RUN_AS_ADMINISTRATOR)?.takeIf { it.isBoolean }?.booleanValue()

    fun app(): App = app

    /** The metadata JSON, with the paths of this installation. */
    fun metadata(): ObjectNode = node

    /** The installation's directory record: `<tool>/<tag>` in the apps folder, or the install directory of a portable one. */
    fun provider(): CacheRequest {
        val directory = File(installPath).absoluteFile
        return CacheRequest(isPortable(), if (isPortable()) directory else directory.parentFile ?: directory, id, tag)
    }

    fun isPortable(): Boolean = node.get(PORTABLE).optBoolean()

    /** Whether the installation is still on disk. */
    fun isActive(): Boolean = File(installPath).isDirectory

    /** The launcher of a portable installation, else the application's root. */
    fun executableFile(): File = node.get(LAUNCHER)?.takeIf { it.isTextual }?.let { File(it.asText()) } ?: installDir

    /** The uninstaller that came with a portable installation, if it has one. */
    fun helperPath(): String? = if (!isPortable()) null else installDir.walk().maxDepth(2).firstOrNull {
        it.isFile && it.name.startsWith(UNINSTALLER, ignoreCase = true) && it.extension.equals(EXE, ignoreCase = true)
    }?.path

    fun isSameAs(other: Context): Boolean = File(installPath).absoluteFile == File(other.installPath).absoluteFile

    /** Whether [descriptor] is this installation's signed descriptor. */
    fun matches(descriptor: ObjectNode): Boolean = app.withSignature(true) == descriptor

    /** This installation with the explicit choice to launch it elevated, or not. */
    fun withFlag(runAsAdministrator: Boolean): Context = Context(App(node.deepCopy().apply { put(RUN_AS_ADMINISTRATOR, runAsAdministrator) }))

    override fun equals(other: Any?): Boolean = other is Context && app == other.app

    override fun hashCode(): Int = app.hashCode()

    override fun toString(): String = "$id $version ($installPath)"

    companion object {
        /** Builds the contexts and names their files; its string table holds the metadata keys read here. */
        private val factory = ItemFactory()
        private val INSTALL_PATH = ItemFactory.strings[4]
        private val ROOT_PATH = ItemFactory.strings[11]
        private val TAG = ItemFactory.strings[5]
        private val PORTABLE = ItemFactory.strings[6]
        private val LAUNCHER = ItemFactory.strings[15]
        private const val RUN_AS_ADMINISTRATOR = "runAsAdministrator"
        private const val UNINSTALLER = "uninstall"
        private const val EXE = "exe"

        /**
         * Builds the context of a tool this program installed, from the [metadata] found in [installPath].
         *
         * @param rootPath the application's root inside [installPath]
         * @param tag the name of the installation's directory
         */
        fun fromMetadata(metadata: ObjectNode, installPath: String, rootPath: String, tag: String): Context =
            factory.createUnchecked(metadata, installPath, rootPath, tag)

        /**
         * Builds the context of a tool found installed in [installPath], from its product's [config].
         *
         * @param launcher the tool's launcher, when known
         */
        fun create(config: ObjectNode, installPath: String, displayedVersion: String, launcher: String?): Context =
            factory.create(config, installPath, displayedVersion, launcher)

        /** The file in [installPath] that keeps the tool's metadata. */
        fun metadataFile(installPath: String): File = factory.resolveFile(installPath)

        /** The marker file in [installDir] that must not follow the installation when it is copied. */
        fun markerFile(installDir: File): File = factory.resolveFile(installDir)

        /** By name, then newest version first, then by tag. */
        fun comparator(): Comparator<Context> =
            compareBy<Context> { it.name }.then(compareBy(App.VersionComparator) { it.app }).thenBy { it.tag }
    }
}
