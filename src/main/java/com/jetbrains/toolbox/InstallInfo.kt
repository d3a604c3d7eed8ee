/*
 * Compares the version in a bundled resource with one kept in PropertyStore and reports the result
 * to the SettingsFile as StatusEvent values. The constructor publishes an initial status;
 * updateInstall either stores the current version, mirrors it to an HKCU registry value on Windows
 * and emits a signal, or clears that state and ends the process. Helpers also return a persistent
 * UUID and session id, creating each on first use.
 */
package com.jetbrains.toolbox

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.tinylog.kotlin.Logger

@Suppress("TooManyFunctions")
class InstallInfo(
  private val environment: SettingsFile,
  private val productName: String = App.strings[1],
) {
  private val statePublisher: Publisher<Unit>
  private val registryPath: String = App.strings[6]
  private val registryName: String = App.strings[18]

  /**
   * Read failures are only logged, so construction succeeds without an initial status.
   */
  init {
    try {
      publishStatus(isVersionCurrent(), readInstalledVersion().toString())
    } catch (t: Throwable) {
      Logger.warn(t, App.strings[5])
    }

    statePublisher = Publisher()
  }

  fun updateInstall(enable: Boolean) {
    // Disabling publishes an empty version, deletes the Windows registry value and exits the JVM
    // with code 1.
    if (!enable) {
      Logger.warn(App.strings[15])
      publishStatus(false, "")
      if (PlatformInfo2.isWindows) {
        FileIo.removeRegistryEntry(
          RegistryHive.HKCU,
          registryPath,
          registryName,
        )
      }
      System.exit(1)
      throw RuntimeException(App.strings[20])
    }
    Logger.debug(App.strings[21])
    // The same version string goes to PropertyStore, the status event and the registry.
    val version = readInstalledVersion().toString()
    PropertyStore.store(App.strings[9], productName, version)
    publishStatus(true, version)
    if (PlatformInfo2.isWindows) {
      FileIo.addRegistryEntry(
        RegistryHive.HKCU,
        registryPath,
        registryName,
        version,
      )
    }
    Signals.emit(statePublisher)
  }

  fun isVersionCurrent(): Boolean {
    // True when the bundled version compares at or below the stored one; no stored value means
    // VersionPath("").
    return readInstalledVersion().compareTo(readStoredVersion()) <= 0
  }

  fun getOrCreateUuid(): String {
    val loadedUuid = PropertyStore.load("", App.strings[11])
    return if (loadedUuid == null) {
      val uuid = UUID.randomUUID().toString()
      PropertyStore.store("", App.strings[13], uuid)
      uuid
    } else {
      loadedUuid
    }
  }

  fun getOrCreateSession(): String {
    val loadedSession = PropertyStore.load("", App.strings[12])
    return loadedSession ?: createSession()
  }

  // Session id is the formatted date, an OS code and a random UUID.
  @Suppress("MagicNumber")
  private fun createSession(): String {
    val formatter = DateTimeFormatter.ofPattern(App.strings[3])
    val date = formatter.format(LocalDate.now())
    // Unknown platforms get 0; on Linux the id is the date, then 3, then the UUID, with no
    // separators.
    val osCode = when {
      PlatformInfo2.isWindows -> 1
      PlatformInfo2.isMac -> 2
      PlatformInfo2.isLinux -> 3
      else -> 0
    }
    val newSession = buildString {
      append(date)
      append(osCode)
      append(UUID.randomUUID())
    }
    PropertyStore.store("", App.strings[22], newSession)
    return newSession
  }

  private fun parseVersion(versionStream: InputStream): VersionPath {
    var version: String
    // Any read failure, such as an empty resource whose readLine yields null, gives an empty
    // version instead of throwing.
    try {
      InputStreamReader(versionStream).use { inputStreamReader ->
        version = BufferedReader(inputStreamReader, 8192).readLine()
        version = version.replace(App.strings[4], "").replace(App.strings[10], "")
        version = version.trim()
      }
    } catch (th: Throwable) {
      version = ""
    }
    return VersionPath(version)
  }

  private fun readInstalledVersion(): VersionPath {
    return parseVersion(openVersionResource())
  }

  private fun readStoredVersion(): VersionPath {
    val loadedVersion = PropertyStore.load(App.strings[14], productName)
    return VersionPath(loadedVersion ?: "")
  }

  private fun openVersionResource(): InputStream {
    return InstallInfo::class.java.getResourceAsStream(App.strings[8])
  }

  private fun publishStatus(isEnabled: Boolean, version: String) {
    environment.mutate(StatusEvent(isEnabled, version))
  }

}
