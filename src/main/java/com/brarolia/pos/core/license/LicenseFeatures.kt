package com.brarolia.pos.core.license

import com.brarolia.pos.shared.api.entitlements.EntitlementCatalog
import com.brarolia.pos.shared.api.entitlements.Feature
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object LicenseFeatures {
/**
 * The effective feature set a terminal unlocks: the plan's curated capabilities, plus any
 * per-customer grants, minus any revocations.
 */
fun featuresOf(license: VerifiedLicense): Set<Feature> =
    (EntitlementCatalog.entitlements(license.plan).features + license.grants) - license.revokes

/**
 * Canonical encoding of a feature set: sorted `Feature` names in a JSON string array.
 */
fun serialize(features: Set<Feature>): String {
    // Sorting makes the result independent of set iteration order, so equal sets give identical
    // strings.
    val names = features.map(Feature::name).sorted()
    return json.encodeToString(ListSerializer(String.serializer()), names)
}

/**
 * Default settings, so output is compact with no whitespace.
 */
private val json = Json
}
