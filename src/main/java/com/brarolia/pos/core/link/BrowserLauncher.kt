/*
 * Opens a URL in the system browser, trying the AWT Desktop API first and then falling back to an
 * OS-specific command.
 */
package com.brarolia.pos.core.link

object BrowserLauncher {
    /** Intenta abrir a [url] en el navegador por defecto. Devuelve false si no pudo. */
    @JvmStatic
    fun openUrl(url: String): Boolean {
        try {
            if (java.awt.Desktop.isDesktopSupported() &&
                java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)
            ) {
                java.awt.Desktop.getDesktop().browse(java.net.URI(url))
                return true
            }
        } catch (e: Exception) {
            println("Desktop.browse fallo: ${e.message}")
        }
        // This is reached when Desktop is unsupported or throws, and the OS name picks the
        // command; for example "Windows 11" lowercased contains "win" and uses rundll32.
        val os = System.getProperty("os.name").lowercase()
        val cmd = when {
            os.contains("win") -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            os.contains("mac") -> listOf("open", url)
            else -> listOf("xdg-open", url)
        }
        return try {
            ProcessBuilder(cmd).start()
            // True only means the process started; the command's own exit status is not checked.
            true
        } catch (e: Exception) {
            println("No se pudo abrir la URL ($url): ${e.message}")
            false
        }
    }
}
