package com.brarolia.pos.core.files

/**
 * Manages the receipt logo image as files.
 */
interface LogoRepository {
    /** Writes [bytes] as the logo and returns the stored file name. */
    suspend fun saveLogo(bytes: ByteArray, extension: String): String

    /** Reads the logo file by [name], or null if it is missing. */
    suspend fun loadLogo(name: String): ByteArray?

    /** Removes the logo file [name]. */
    suspend fun deleteLogo(name: String)

    /**
     * Reads the actual image to report its dimensions and whether it carries
     * color.
     */
    suspend fun inspectLogo(bytes: ByteArray): LogoImageInfo
}
