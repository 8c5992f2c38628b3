/*
 * Converts an audit entry's raw JSON detail string into titled sections of labelled, readable
 * fields for display. parseSections parses the text and hands each JSON object to buildFields.
 * buildFields drops hidden keys and sends arrays, nested objects and primitives down separate
 * paths. primitiveText picks a format first by JSON type and then by key name, falling back to
 * formatTimestamp or a title-cased enum name. The lookup tables are read-only and nothing here
 * keeps mutable state, so the functions can be called in any order.
 */
package com.brarolia.pos.audit.ui

import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.core.format.MoneyFormatter.formatTwoDecimals
import com.brarolia.pos.shared.api.rbac.Permission
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Keys in this set are skipped at the top level of each object, before any formatting.
 */
private val hiddenKeys = setOf("productId", "voidedByUserId", "userId")

/**
 * Numeric values under these keys are shown through formatCompact rather than as raw JSON numbers.
 */
private val decimalKeys = setOf("minQuantity", "maxQuantity", "quantityBase", "stockAfter", "minStock")

private val fieldLabels = mapOf(
    "name" to "Nombre",
    "email" to "Correo",
    "description" to "Descripción",
    "permissions" to "Permisos",
    "role" to "Rol",
    "isActive" to "Activo",
    "reason" to "Motivo",
    "status" to "Estado",
    "folio" to "Folio",
    "voidReason" to "Motivo de cancelación",
    "voidedAt" to "Cancelada el",
    "cashTheoreticalCents" to "Efectivo teórico",
    "cashCountedCents" to "Efectivo contado",
    "cashDifferenceCents" to "Diferencia de caja",
    "salesCount" to "Ventas",
    "totalCents" to "Total",
    "lineCount" to "Renglones",
    "paymentCount" to "Pagos",
    "created" to "Creados",
    "updated" to "Actualizados",
    "skipped" to "Omitidos",
    "fileName" to "Archivo",
    "minQuantity" to "Cantidad mínima",
    "maxQuantity" to "Cantidad máxima",
    "pricePerUnit" to "Precio por unidad",
    "icon" to "Icono",
    "sku" to "SKU",
    "baseUnit" to "Unidad base",
    "sellsByWeight" to "Se vende por peso",
    "minStock" to "Stock mínimo",
    "quantityBase" to "Cantidad",
    "stockAfter" to "Stock resultante",
    "reference" to "Referencia",
)

private val valueLabels = mapOf(
    "COMPLETED" to "Completada",
    "VOIDED" to "Cancelada",
    "PENDING" to "Pendiente",
    "wrong_password" to "Contraseña incorrecta",
    "account_disabled" to "Cuenta deshabilitada",
    "PIECE" to "Pieza",
    "KG" to "Kilogramo",
    "GRAM" to "Gramo",
    "LITER" to "Litro",
    "MILLILITER" to "Mililitro",
    "METER" to "Metro",
    "BOX" to "Caja",
    "PACK" to "Paquete",
)

/**
 * Values under these keys are first looked up in valueLabels; if no label is found, they are
 * title-cased word by word.
 */
private val enumValueKeys = setOf("status", "baseUnit", "reason")

/**
 * Turns an audit entry's raw JSON [details] into labelled sections of readable text: Spanish
 * labels, formatted amounts, local timestamps, translated enum values and permission labels.
 * One section per JSON object; anything that is not an object (or an array of objects) is
 * shown as a single raw "Datos" field.
 */
internal fun parseSections(details: String): List<AuditSection> {
    // Text that is not valid JSON is not treated as an error. The whole raw string is shown as a
    // single "Datos" field.
    val element = runCatching { Json.parseToJsonElement(details) }.getOrNull()
        ?: return listOf(AuditSection(null, listOf(AuditField("Datos", details))))
    return when (element) {
        is JsonObject -> listOf(AuditSection(null, buildFields(element)))
        is JsonArray -> element.mapIndexedNotNull { i, item ->
            (item as? JsonObject)?.let { AuditSection("Nivel ${i + 1}", buildFields(it)) }
        }.ifEmpty { listOf(AuditSection(null, listOf(AuditField("Datos", details)))) }
        else -> listOf(AuditSection(null, listOf(AuditField("Datos", details))))
    }
}

private fun buildFields(obj: JsonObject): List<AuditField> {
    val fields = mutableListOf<AuditField>()
    for ((key, value) in obj) {
        if (key in hiddenKeys) continue
        when (value) {
            is JsonArray -> {
                // Only primitive array items are kept; objects or arrays inside the array are
                // dropped.
                val items = value.mapNotNull { (it as? JsonPrimitive)?.content }
                val shown = if (key == "permissions") {
                    // An empty permissions array is shown explicitly as "(ninguno)". A key that
                    // Permission.fromKey does not recognise is shown as its raw text.
                    if (items.isEmpty()) "(ninguno)" else items.joinToString(", ") { Permission.fromKey(it)?.label ?: it }
                } else items.joinToString(", ")
                // Other arrays that end up empty, for example arrays holding only objects, add no
                // field.
                if (shown.isNotBlank()) fields += AuditField(fieldLabels[key] ?: humanizeKey(key), shown)
            }
            is JsonObject -> fields += AuditField(fieldLabels[key] ?: humanizeKey(key), value.toString())
            is JsonPrimitive -> {
                // JsonNull is a JsonPrimitive, so it must be skipped here, or its content would
                // show as "null".
                if (value is JsonNull) continue
                val shown = primitiveText(value, key) ?: continue
                if (shown.isBlank()) continue
                fields += AuditField(fieldLabels[key] ?: humanizeKey(key), shown)
            }
        }
    }
    return fields
}

private fun primitiveText(prim: JsonPrimitive, key: String): String? {
    // Booleans and numbers are only special-cased when the JSON value is not a string literal.
    if (!prim.isString) {
        // The boolean check runs before any key-based check, so true under any key becomes "Sí".
        prim.booleanOrNull?.let { return if (it) "Sí" else "No" }
        // A "Cents" value that is not a whole number gets a null from longOrNull and falls through
        // to the later checks. Such a value usually ends as its raw content.
        if (key.endsWith("Cents")) prim.longOrNull?.let { return formatCents(it) }
        if (key in decimalKeys) prim.doubleOrNull?.let { return formatCompact(it) }
        if (key == "pricePerUnit") prim.doubleOrNull?.let { return "$" + formatTwoDecimals(it) }
    }
    // The timestamp and enum checks run even for string literals, unlike the number checks above.
    if (key == "voidedAt") return formatTimestamp(prim.content)
    if (key in enumValueKeys) {
        return valueLabels[prim.content]
            ?: prim.content.split('_', ' ').filter { it.isNotBlank() }
                .joinToString(" ") { it.lowercase().replaceFirstChar { c -> c.uppercaseChar() } }
    }
    return prim.content
}

internal fun formatTimestamp(iso: String): String =
    runCatching {
        // The time is converted to the device's current zone and printed as dd/MM/yyyy HH:mm. Any
        // parse failure returns the input unchanged.
        val dt = Instant.parse(iso).toLocalDateTime(TimeZone.currentSystemDefault())
        "${dt.dayOfMonth.toString().padStart(2, '0')}/${dt.monthNumber.toString().padStart(2, '0')}/" +
            "${dt.year} ${dt.hour.toString().padStart(2, '0')}:${dt.minute.toString().padStart(2, '0')}"
    }.getOrDefault(iso)

private fun humanizeKey(key: String): String {
    val out = StringBuilder()
    key.forEachIndexed { i, c ->
        when {
            c == '_' -> out.append(' ')
            // A space goes in only at a lower-to-upper change. So "lastLoginAt" becomes "last
            // Login At", while "user_ID" only gets a space from the underscore.
            c.isUpperCase() && i > 0 && key[i - 1].isLowerCase() -> out.append(' ').append(c)
            else -> out.append(c)
        }
    }
    // After lowercasing, "last Login At" becomes "Last login at". trim removes the space left by a
    // leading or trailing underscore.
    return out.toString().lowercase().trim().replaceFirstChar { it.uppercaseChar() }
}
