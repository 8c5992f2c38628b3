package com.brarolia.pos.core.update

import com.brarolia.pos.core.logging.DelegatingLogger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Orquesta el ciclo de vida del auto-update:
 *   Idle → Available → Downloading → instalación (o Failed).
 *
 * @param manifestUrl  URL del manifest JSON remoto
 * @param currentVersion versión instalada actualmente
 * @param fetcher      inyectable para tests
 * @param onUpdateReady callback cuando el instalador está descargado y verificado
 */
class UpdateManager(
    private val manifestUrl: String,
    val currentVersion: String,
    private val fetcher: UpdateApi = HttpUpdateClient(),
    private val onUpdateReady: (File, UpdateManifest) -> Unit = ::installUpdate,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val mutableState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()

    companion object {
        // 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms between checks.
        private const val CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L // 6 horas
    }

    val isConfigured: Boolean
        get() = manifestUrl.isNotBlank()

    /** Lanza el chequeo periódico; el primero se hace de inmediato. */
    fun startPeriodicCheck() {
        if (!isConfigured) return
        scope.launch {
            // The check runs before the first delay, so the first check happens as soon as the
            // loop starts.
            while (isActive) {
                checkForUpdate()
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    /** Consulta el manifest remoto; los errores solo se registran. */
    suspend fun checkForUpdate() {
        if (!isConfigured) return
        // Skipped while downloading so a new result cannot replace the Downloading state and its
        // progress.
        if (mutableState.value is UpdateState.Downloading) return
        try {
            val manifestJson = fetcher.fetchLatestVersion(manifestUrl)
            val manifest = UpdateManifest.json.decodeFromString(UpdateManifest.serializer(), manifestJson)
            // Un manifest sin artefacto windows no es un update instalable para este producto.
            val hasWindowsArtifact = manifest.windows != null
            // Only a strictly newer version that has a windows artifact is offered.
            if (hasWindowsArtifact && VersionComparator.compareVersions(manifest.version, currentVersion) > 0) {
                mutableState.value = UpdateState.Available(manifest)
            } else if (mutableState.value !is UpdateState.Available) {
                mutableState.value = UpdateState.Idle
            }
        } catch (e: Throwable) {
            DelegatingLogger.logMessage("Chequeo de actualización falló (offline esperado): ${e.message}")
        }
    }

    /** Descarga asíncrona del instalador Windows actual. */
    fun startDownload() {
        // Only acts from Available. Other states, including an ongoing Downloading, are ignored.
        if (mutableState.value !is UpdateState.Available) return
        scope.launch { downloadUpdate() }
    }

    suspend fun downloadUpdate() {
        // The manifest comes from the current state, so there is nothing to download unless an
        // update is Available.
        val available = mutableState.value as? UpdateState.Available ?: return
        val manifest = available.manifest
        val artifact = manifest.windows ?: return
        try {
            if (!mutableState.compareAndSet(available, UpdateState.Downloading(0f))) return
            // The installer goes to the temp dir, and its file name comes from the manifest
            // version.
            val destination = File(System.getProperty("java.io.tmpdir"), "Enaro-POS-${manifest.version}.msi")
            fetcher.downloadApk(artifact.url, destination) { progress ->
                mutableState.value = UpdateState.Downloading(progress)
            }
            // The hash is taken only after the whole download, and a mismatch deletes the file
            // without calling onUpdateReady.
            val actualSha256 = destination.sha256()
            if (!actualSha256.equals(artifact.sha256, ignoreCase = true)) {
                destination.delete()
                mutableState.value = UpdateState.Failed("La descarga no coincide con la firma esperada; se canceló por seguridad.")
                DelegatingLogger.logMessage("Update SHA-256 mismatch v${manifest.version}: esperado=${artifact.sha256} actual=$actualSha256")
                return
            }
            // The default installUpdate ends the process on Windows.
            onUpdateReady(destination, manifest)
            mutableState.value = UpdateState.Idle
        } catch (e: Exception) {
            mutableState.value = UpdateState.Failed(e.message ?: "No se pudo descargar la actualización.")
            DelegatingLogger.logMessage("Descarga de actualización falló: ${e.message}")
        }
    }

    /** Descarta el update disponible o el error; vuelve a Idle. */
    fun dismiss() {
        // A download in progress cannot be dismissed.
        if (mutableState.value is UpdateState.Available || mutableState.value is UpdateState.Failed) {
            mutableState.value = UpdateState.Idle
        }
    }
}
