/*
 * Helpers for installing updates: sha256 streams a file through a SHA-256 digest and returns
 * lowercase hex, and installUpdate runs a downloaded MSI with msiexec through PowerShell on
 * Windows, then restarts the app and ends this process.
 */
package com.brarolia.pos.core.update

import com.brarolia.pos.core.logging.DelegatingLogger
import java.io.File
import java.security.MessageDigest

internal fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte is masked to 0..255 and written as two hex digits, so the result is 64 characters;
    // for example, byte -1 becomes "ff".
    return digest.digest().joinToString("") { it.toHex() }
}

internal fun installUpdate(file: File, manifest: UpdateManifest) {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    if (!os.contains("win")) {
        DelegatingLogger.logMessage("Update v${manifest.version} descargado en plataforma no-Windows; instalación omitida: ${file.absolutePath}")
        return
    }
    // Falls back to the user home when LOCALAPPDATA is unset.
    val localAppData = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")
    val appExe = File(File(localAppData, "ENARO POS"), "ENARO POS.exe")
    // Las comillas simples se duplican para no romper las cadenas literales de PowerShell.
    val installerPath = file.absolutePath.replace("'", "''")
    val appExePath = appExe.absolutePath.replace("'", "''")
    val psScript = "Start-Process msiexec -ArgumentList '/i','\"$installerPath\"','/passive','/norestart' -Wait; " +
        "Start-Process '\"$appExePath\"'"
    ProcessBuilder("powershell", "-WindowStyle", "Hidden", "-Command", psScript).start()
    // Exits right after PowerShell starts; the script itself waits for msiexec before relaunching
    // the executable.
    kotlin.system.exitProcess(0)
}

private fun Byte.toHex(): CharSequence = "%02x".format(this.toInt() and 0xff)
