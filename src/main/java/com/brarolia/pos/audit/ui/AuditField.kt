/*
 * Holds one labelled, display-ready line of an audit entry's details.
 */
package com.brarolia.pos.audit.ui

internal data class AuditField(val label: String, val value: String)
