/*
 * Suspending contract for fetching a latest version string and downloading an APK with progress.
 */
package com.brarolia.pos.core.update

import java.io.File

interface UpdateApi {
    suspend fun fetchLatestVersion(url: String): String

    suspend fun downloadApk(url: String, file: File, onProgress: (Float) -> Unit)
}
