package com.brarolia.pos.shared.api.dto

/** Waste reason codes (waste_category of a returned line sent to waste), with their labels. */
object WasteCategory {
    val ALL: List<Pair<String, String>> = listOf(
        "EXPIRED" to "Caducado",
        "DAMAGED" to "Dañado",
        "DEFECTIVE" to "Defectuoso",
        "OTHER" to "Otro",
    )
}
