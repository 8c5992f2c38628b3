package com.brarolia.pos.core.binding

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.promotion.enqueueUsageEvents
import kotlinx.datetime.Clock

/**
 * Per-device tenant binding. A device belongs to exactly one tenant; logging
 * in as another tenant on the same device is reported as a mismatch.
 *
 * The binding lives in `app_metadata` only, not in `auth_token`.
 */
class TenantBinding(private val database: EnaroDb) {

    /** The tenant this device is bound to, or null on a never-bound install. */
    fun readBoundTenant(): BoundTenant? {
        // Only the id key decides whether a binding exists. A missing name or slug reads as "".
        val id = readMetadata(KEY_BOUND_TENANT_ID) ?: return null
        return BoundTenant(
            tenantId = id,
            businessName = readMetadata(KEY_BOUND_BUSINESS_NAME) ?: "",
            slug = readMetadata(KEY_BOUND_TENANT_SLUG) ?: "",
        )
    }

    /**
     * Where [tenantId] stands against this device's binding. Heals an absent
     * binding from a persisted session before deciding.
     */
    fun stateFor(tenantId: String): BindingState {
        // This may write. An unbound device with a stored session is first bound to that session's
        // tenant, so a login as another tenant then reports Mismatch.
        bindFromAuthToken()
        val bound = readBoundTenant() ?: return BindingState.FirstUse
        return if (bound.tenantId == tenantId) {
            BindingState.Bound
        } else {
            // Falls back to the slug when the name is blank, and both may be blank.
            BindingState.Mismatch(bound.businessName.ifBlank { bound.slug })
        }
    }

    /**
     * Binds this device to [tenantId]. Also backfills queued events with the
     * tenant id and, when no tenant profile is cached yet, enqueues promotion
     * usage events. Safe to call when already bound to the same tenant — it
     * refreshes the name fields.
     */
    fun bind(tenantId: String, businessName: String, slug: String) {
        // Promotion usage is backfilled only when no tenant profile is cached.
        val firstUse = database.tenantQueries.selectCurrent().executeAsOneOrNull() == null
        // The binding writes, the event backfill and the promotion enqueue commit or fail
        // together.
        database.transaction {
            database.appMetadataQueries.upsert(KEY_BOUND_TENANT_ID, tenantId)
            database.appMetadataQueries.upsert(KEY_BOUND_BUSINESS_NAME, businessName)
            database.appMetadataQueries.upsert(KEY_BOUND_TENANT_SLUG, slug)
            // Show the tenant's business name on the ticket header until a
            // specific one is saved.
            if (businessName.isNotBlank() &&
                database.appMetadataQueries.selectByKey("ticket_business_name").executeAsOneOrNull().isNullOrBlank()
            ) {
                // Only fills an absent or blank header, so a name the operator saved survives
                // rebinding.
                database.appMetadataQueries.upsert("ticket_business_name", businessName)
            }
            database.eventQueueQueries.backfillTenantId(tenantId)
            if (firstUse) {
                enqueueUsageEvents(
                    database = database,
                    tenantId = tenantId,
                    occurredAt = Clock.System.now().toString(),
                )
            }
        }
    }

    /**
     * Derives the binding from the persisted session + profile when a tenant
     * is signed in but unbound. No-op when bound already or when no session exists.
     */
    fun bindFromAuthToken() {
        // Checks only the id key, matching readBoundTenant.
        if (readMetadata(KEY_BOUND_TENANT_ID) != null) return
        val token = database.authTokenQueries.selectCurrent().executeAsOneOrNull() ?: return
        val profile = database.tenantQueries.selectCurrent().executeAsOneOrNull()
            ?.takeIf { it.id == token.tenant_id }
        bind(
            tenantId = token.tenant_id,
            businessName = profile?.business_name ?: token.tenant_slug,
            slug = token.tenant_slug,
        )
    }

    /**
     * Forgets the binding only; local data is left untouched.
     */
    fun unbind() {
        // While a session is still stored, the next stateFor re-binds from it.
        database.transaction { clearBoundKeys() }
    }

    private fun readMetadata(key: String): String? =
        database.appMetadataQueries.selectByKey(key).executeAsOneOrNull()

    private fun clearBoundKeys() {
        boundKeys.forEach { database.appMetadataQueries.deleteByKey(it) }
    }

    companion object {
        const val KEY_BOUND_TENANT_ID = "device.bound_tenant_id"
        const val KEY_BOUND_BUSINESS_NAME = "device.bound_business_name"
        const val KEY_BOUND_TENANT_SLUG = "device.bound_tenant_slug"

        private val boundKeys = listOf(
            KEY_BOUND_TENANT_ID,
            KEY_BOUND_BUSINESS_NAME,
            KEY_BOUND_TENANT_SLUG,
        )
    }
}
