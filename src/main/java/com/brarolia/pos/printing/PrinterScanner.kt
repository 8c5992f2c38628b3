package com.brarolia.pos.printing

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Barre una subred probando el puerto 9100 (printer-jet-direct) de cada host.
 * La subred y el probe de socket se inyectan.
 */
class PrinterScanner(
    private val hostSupplier: () -> List<String>,
    private val probe: (host: String, port: Int, timeoutMs: Int) -> Boolean,
    private val dispatcher: CoroutineDispatcher
) {

    suspend fun scan(port: Int = 9100, timeoutMs: Int = 400): List<String> =
        withContext(dispatcher) {
            // Several local addresses in the same /24 yield overlapping lists, so duplicates are
            // probed only once.
            val candidates = hostSupplier()
                .flatMap { expandCandidates(it) }
                .distinct()
            // Sondear los hosts con un semáforo de 64 permisos.
            val permits = Semaphore(64)
            coroutineScope {
                // Results keep candidate order because awaitAll returns results in list order.
                candidates.map { host ->
                    async {
                        // Every coroutine starts at once, but acquiring here limits concurrent
                        // probes to 64.
                        permits.acquire()
                        try {
                            if (probe(host, port, timeoutMs)) host else null
                        } finally {
                            // Released in finally so a throwing probe still frees its permit; the
                            // exception still fails the whole scan through awaitAll.
                            permits.release()
                        }
                    }
                }.awaitAll().filterNotNull()
            }
        }

    companion object {
        /**
         * Deriva la lista de IPs candidatas a partir de la IP del dispositivo:
         * la subred /24 (hosts 1 a 254) excluyendo la propia IP. Las IPs
         * inválidas, loopback o link-local no producen nada.
         */
        fun expandCandidates(localIp: String): List<String> {
            val parts = localIp.split(".")
            val octets = parts.map { it.toIntOrNull() }
            if (parts.size != 4 || octets.any { it == null || it !in 0..255 }) return emptyList()
            if (localIp.startsWith("127.") || localIp.startsWith("169.254.")) return emptyList()
            val prefix = "${parts[0]}.${parts[1]}.${parts[2]}"
            return (1..254).map { "$prefix.$it" }.filter { it != localIp }
        }
    }
}
