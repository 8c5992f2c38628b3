package com.brarolia.pos.printing

/**
 * Infiere la categoría de una impresora a partir de su nombre y make/model.
 *
 * La detección se basa en coincidencia por palabra clave contra una lista
 * curada.
 */
object PrinterClassifier {

    /** Palabras clave de térmicas — conservadoras. */
    private val thermalKeywords = listOf(
        "generic / text only",
        "generic/text only",
        "text only",
        "solo texto",
        "esc/pos",
        "escpos",
        "receipt",
        "recibo",
        "ticket",
        "thermal",
        "termic",
        "pos80",
        "pos58",
        "pos-",
        "pos ",
        "point of sale",
        "tm-",
        "srp-",
        "xprinter",
        "3nstar",
        "bixolon",
        "star micronics",
        "58mm",
        "80mm",
        "58 mm",
        "80 mm",
        "caja"
    )

    /** Palabras clave de no-térmicas (jet, láser, tinta). */
    private val nonThermalKeywords = listOf(
        "pcl",
        "postscript",
        "ipp class",
        "class driver",
        "ecotank",
        "eco tank",
        "smart tank",
        "deskjet",
        "officejet",
        "laserjet",
        "pixma",
        "workforce",
        "inkjet",
        "ink tank",
        "mfp",
        "l4260",
        "l3110",
        "l3150",
        "l3250",
        "l1250",
        "l5290",
        "wf-",
        "et-"
    )

    /**
     * @param name el nombre de la cola de impresión (p. ej. "EPSON L3250 Series")
     * @param makeAndModel la descripción make/model (p. ej. "EPSON LQ-350 Series")
     * @return la categoría inferida
     */
    fun classify(name: String, makeAndModel: String?): PrinterCategory {
        // Keywords are lowercase, so matching ignores case. The joining space lets "pos " match a
        // name ending in "POS" even when makeAndModel is null.
        val text = "$name ${makeAndModel ?: ""}".lowercase()
        // Matching is by substring. "pos" is listed only with "-" or a space, so "postscript" does
        // not count as thermal.
        val isThermal = thermalKeywords.any { text.contains(it) }
        val isNonThermal = nonThermalKeywords.any { text.contains(it) }
        // Thermal is checked first, so it wins when both lists match. For example, "Caja" with
        // "EPSON L3250" is THERMAL.
        return when {
            isThermal -> PrinterCategory.THERMAL
            isNonThermal -> PrinterCategory.NON_THERMAL
            else -> PrinterCategory.UNKNOWN
        }
    }
}
