/*
 * Serves an update manifest and an installer from a JDK HttpServer on a free loopback port, then
 * runs UpdateManager's check and download against it. Any path ending in .json returns the current
 * manifest text and every other path returns the installer bytes, so publish only needs to rewrite
 * the manifest. One test publishes the real SHA-256 and expects the installer saved under the temp
 * dir. The other publishes a wrong digest and expects Failed with no file left behind.
 */
package com.brarolia.pos.core.update

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

/** The check against the update manifest, and the download that must match its SHA-256. */
class UpdateManagerTest {
    private val installer = "instalador de prueba".toByteArray()
    private var manifest = ""
    /**
     * Port 0 lets the OS choose a free port, which base then reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = if (ex.requestURI.path.endsWith(".json")) manifest.toByteArray() else installer
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/descargas"

    @AfterTest
    fun stop() = server.stop(0)

    private fun publish(version: String, sha256: String) {
        // The manifest's url points back at this server, so the download reaches the installer
        // branch of the handler.
        manifest = """{"version":"$version","notes":"","windows":{"url":"$base/Enaro-POS.msi","sha256":"$sha256"}}"""
    }

    @Test
    fun `a newer version is offered and downloaded once its checksum matches, the same version is up to date`() = runTest {
        // Lowercase hex of the digest, two digits per byte, 64 characters in all.
        val sha = MessageDigest.getInstance("SHA-256").digest(installer).joinToString("") { "%02x".format(it) }
        publish("1.4.0", sha)
        val manager = UpdateManager("$base/desktop/latest.json", "1.3.0")
        manager.checkForUpdate()
        assertEquals("1.4.0", assertIs<UpdateState.Available>(manager.state.value).manifest.version)

        // Off Windows the installer is not run: the run ends at the verified file.
        manager.downloadUpdate()
        assertEquals(UpdateState.Idle, manager.state.value)
        // The saved name joins a fixed prefix with the manifest version. The file is deleted so
        // later runs start without it.
        val file = File(System.getProperty("java.io.tmpdir"), "Enaro-POS-1.4.0.msi")
        assertContentEquals(installer, file.readBytes())
        file.delete()

        // When the running version equals the manifest's, the check leaves the state at Idle.
        val current = UpdateManager("$base/desktop/latest.json", "1.4.0")
        current.checkForUpdate()
        assertEquals(UpdateState.Idle, current.state.value)
    }

    @Test
    fun `a download that does not match the manifest checksum is deleted and reported`() = runTest {
        // Sixty-four zeros have the length of a SHA-256 hex digest but do not match the
        // installer's.
        publish("1.5.0", "0".repeat(64))
        val manager = UpdateManager("$base/desktop/latest.json", "1.3.0")
        manager.checkForUpdate()
        manager.downloadUpdate()

        assertIs<UpdateState.Failed>(manager.state.value)
        assertFalse(File(System.getProperty("java.io.tmpdir"), "Enaro-POS-1.5.0.msi").exists())
    }
}
