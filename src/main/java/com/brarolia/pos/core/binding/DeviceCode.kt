package com.brarolia.pos.core.binding

import com.brarolia.pos.db.EnaroDb

/**
 * The merchant-facing device code (`caja-XXXXX`). Derived deterministically
 * from [DeviceInstallationId]'s installation id, so it stays the same as long
 * as that id does. Only ever derived locally.
 */
class DeviceCode(private val identity: DeviceInstallationId) {
    // Memoized: the derivation is pure, so compute it once.
    val code: String by lazy { computeCode() }

    /**
     * Reached on the first access of code, and that first call may generate and store the
     * installation id.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    private fun computeCode(): String = CajaCodeFormatter.format(identity.installationId())

    override fun toString(): String = code

    /**
     * codeFor reads the same stored id, so it matches code for the same database.
     */
    companion object {
        /**
         * Derives the code for [database]'s installation id without wiring a
         * [DeviceCode] instance.
         */
        fun codeFor(database: EnaroDb): String =
            CajaCodeFormatter.format(DeviceInstallationId(database).installationId())
    }
}
