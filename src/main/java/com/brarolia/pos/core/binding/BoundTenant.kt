package com.brarolia.pos.core.binding

/** What this device is bound to. */
data class BoundTenant(
    val tenantId: String,
    val businessName: String,
    val slug: String,
)
