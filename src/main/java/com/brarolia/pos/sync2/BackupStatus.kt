package com.brarolia.pos.sync2

/** Day-seal status of a business day, stored by name in day_seal.status. */
enum class BackupStatus {
    SEALED,
    INCOMPLETE,
    UNVERIFIED;

    companion object {
        /** Null for a stored status this client doesn't know. */
        fun fromStatus(status: String): BackupStatus? = entries.firstOrNull { it.name == status }
    }
}
