package com.brarolia.pos.core.db

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Properties

/**
 * Driver JDBC SQLite en el directorio de datos del usuario (~/.enaro/enaro.db).
 *
 * Aplica migraciones idempotentes ([SchemaMigrator]) sobre bases existentes.
 * Configura SQLite con `journal_mode=WAL` y `busy_timeout=5000`.
 */
class SqlDriverFactory : DriverProvider {

    override fun getDriver(): SqlDriver {
        // Datos en ~/.enaro (antes ~/.zigo). Si encuentra el archivo viejo lo mueve automáticamente.
        val newDir = File(System.getProperty("user.home"), ".enaro")
        val oldDir = File(System.getProperty("user.home"), ".zigo")

        val newFile = File(newDir, "enaro.db")
        val oldFile = File(oldDir, "zigo.db")

        // Moves data only when the new file is absent, so an existing enaro.db is never replaced
        // by the old one.
        if (!newFile.exists() && oldFile.exists()) {
            newDir.mkdirs()
            // Mover el archivo principal
            oldFile.renameTo(newFile)
            // Mover archivos auxiliares de SQLite si existen
            for (ext in listOf("-wal", "-shm", "-journal")) {
                val oldAux = File(oldDir, "zigo.db$ext")
                if (oldAux.exists()) {
                    oldAux.renameTo(File(newDir, "enaro.db$ext"))
                }
            }
            // Mover todos los otros archivos del directorio viejo
            oldDir.listFiles()?.forEach { file ->
                if (!file.name.startsWith("zigo.db")) {
                    file.renameTo(File(newDir, file.name))
                }
            }
        }

        val dbDir = newDir.apply { mkdirs() }
        // REL-15: respaldo pre-migración automático. Si la versión cambió desde la última
        // escritura del marcador `.last-version`, copia `enaro.db*` a `backups/pre-<v>-<ts>/`
        // ANTES de correr migraciones. Conserva los últimos 5 backups. Best-effort: si
        // falla, se loguea a stderr y se continúa con la migración.
        try {
            val currentDbFile = File(dbDir, "enaro.db")
            if (currentDbFile.exists()) {
                val markerFile = File(dbDir, ".last-version")
                val lastVersion = if (markerFile.exists()) markerFile.readText().trim() else ""
                // A missing marker or one with another value triggers a backup, so the first start
                // of an existing database is also backed up.
                if (lastVersion != "1.3.0") {
                    val ts = LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                    val backupDir = File(dbDir, "backups/pre-1.3.0-$ts")
                    backupDir.mkdirs()
                    listOf("enaro.db", "enaro.db-wal", "enaro.db-shm", "enaro.db-journal").forEach { name ->
                        val src = File(dbDir, name)
                        if (src.exists()) {
                            // Two starts within the same second share the folder name, hence
                            // overwrite.
                            src.copyTo(File(backupDir, name), overwrite = true)
                        }
                    }
                    // Se conservan los 5 backups pre-migración más recientes.
                    val backupsRoot = File(dbDir, "backups")
                    // Newest first by modification time, and all after the fifth are deleted. With
                    // 7 folders the 2 oldest go, and the one just made is kept.
                    backupsRoot.listFiles { f -> f.isDirectory && f.name.startsWith("pre-") }
                        ?.sortedByDescending { it.lastModified() }
                        ?.drop(5)
                        ?.forEach { it.deleteRecursively() }
                }
            }
        } catch (e: Exception) {
            System.err.println("REL-15: respaldo pre-migración falló (se continúa): ${e.message}")
        }
        val file = File(dbDir, "enaro.db")
        val driver = JdbcSqliteDriver(
            url = "jdbc:sqlite:${file.absolutePath}",
            properties = sqliteProperties()
        )
        // If migration throws, the marker below is not rewritten, so the next start backs up
        // again.
        SchemaMigrator.migrate(driver)
        // REL-15: escribir el marcador de versión tras migrar.
        try {
            // A failed write only means another backup on the next start.
            File(dbDir, ".last-version").writeText("1.3.0")
        } catch (e: Exception) {
            System.err.println("REL-15: no se pudo escribir .last-version: ${e.message}")
        }
        return driver
    }

    companion object {
        /** Configuración de SQLite usada por [SqlDriverFactory]. */
        fun sqliteProperties(): Properties = Properties().apply {
            // WAL = Write-Ahead Log. Lecturas no bloquean escrituras ni viceversa.
            setProperty("journal_mode", "WAL")

            // Espera hasta 5 s a que se libere un bloqueo en lugar de fallar de inmediato
            // con SQLITE_BUSY (database is locked).
            setProperty("busy_timeout", "5000")
        }
    }
}
