package com.brarolia.pos.sync.ui

import com.brarolia.pos.shared.api.dto.DataFreshnessDto
import kotlinx.datetime.toLocalDateTime

/** Sync health as the Home indicator, card and chip draw it. */
object SyncStatus {
    enum class StatusVisibility { Oculto, Normal, Activo, Atencion }

    enum class SyncMode { Oculto, AlDia, Sincronizando, Atrasado, SinConexion, Atorado, Viejo }

    data class SyncState(
        val visibility: StatusVisibility,
        val mode: SyncMode,
        val title: String,
        val subtitle: String? = null,
        /** True when there are failed events that a retry can send again. */
        val hasDetails: Boolean = false,
    )

    /**
     * Hidden without CLOUD_SYNC. Otherwise the most pressing of: a sync running, events the server
     * refused (dead), no connection, events waiting to go up, no freshness read from the server yet.
     */
    fun build(
        dto: DataFreshnessDto?,
        tenantId: String,
        plusGranted: Boolean,
        isOnline: Boolean,
        isSyncing: Boolean,
        pendingCount: Long,
        deadCount: Long,
    ): SyncState {
        val pending = if (pendingCount > 0) "$pendingCount cambios por subir" else null
        return when {
            !plusGranted -> SyncState(StatusVisibility.Oculto, SyncMode.Oculto, "")
            isSyncing -> SyncState(StatusVisibility.Activo, SyncMode.Sincronizando, "Sincronizando…", pending)
            deadCount > 0 -> SyncState(
                StatusVisibility.Atencion, SyncMode.Atorado, "$deadCount cambios no se pudieron subir",
                "Reintenta el envío", hasDetails = true,
            )
            !isOnline -> SyncState(StatusVisibility.Atencion, SyncMode.SinConexion, "Sin conexión", pending)
            pending != null -> SyncState(StatusVisibility.Normal, SyncMode.Atrasado, pending)
            dto == null -> SyncState(StatusVisibility.Normal, SyncMode.Viejo, "Respaldo sin confirmar")
            else -> SyncState(StatusVisibility.Normal, SyncMode.AlDia, "Todo respaldado en la nube")
        }
    }
}

/** Epoch milliseconds as the backup banner and label show them. */
internal object TimestampFormatter {
    fun format(millis: Long): String {
        val t = kotlinx.datetime.Instant.fromEpochMilliseconds(millis)
            .toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault())
        fun two(n: Int) = n.toString().padStart(2, '0')
        return "Último respaldo: ${two(t.dayOfMonth)}/${two(t.monthNumber)}/${t.year} ${two(t.hour)}:${two(t.minute)}"
    }
}
