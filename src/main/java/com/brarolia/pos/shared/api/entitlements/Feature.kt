package com.brarolia.pos.shared.api.entitlements

/** Capabilities a licence can unlock; stored and signed by [name]. */
enum class Feature {
    CLOUD_SYNC,
    AUDIT_LOG,
    CUSTOM_ROLES,
    PROFIT_REPORT,
    RETURNS,
    WASTE,
    CATALOG_IMPORT_MAPPING,
}
