/*
 * Holds one headline figure as a label and a preformatted value.
 */
package com.brarolia.pos.core.report

data class Kpi(val label: String, val value: String)
