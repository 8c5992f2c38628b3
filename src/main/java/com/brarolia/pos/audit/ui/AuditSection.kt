/*
 * Groups audit fields under an optional title, such as "Nivel 2".
 */
package com.brarolia.pos.audit.ui

internal data class AuditSection(val title: String?, val fields: List<AuditField>)
