package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CachedUserDto

/**
 * Guarda un usuario del servidor (`CachedUserDto`) en el catálogo LOCAL con un upsert
 * pleno. El username queda vacío y `updatedAt` en `null`.
 */
class CachedUserCache(private val db: EnaroDb) {

    /** Siempre `true`. */
    fun applyFromServer(dto: CachedUserDto): Boolean {
        // Full overwrite with no blocking-event check. Any stored username is replaced by an empty
        // string.
        db.cachedUserQueries.upsert(
            dto.id,
            dto.name,
            "",
            dto.roleId,
            dto.roleName,
            if (dto.isActive) 1L else 0L,
            null,
        )
        return true
    }
}
