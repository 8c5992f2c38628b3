package com.brarolia.pos.catalog.cache

/**
 * Plantilla y lectura del **CSV simplificado de carga masiva** de productos.
 *
 * Todo es texto plano; los campos con comas se escapan con comillas dobles.
 *
 * Convenciones:
 *  - `categorias` separadas con `;` (ej: "Bebidas;Refrescos").
 *  - Precios escalonados se definen en 5 tramos máximo; los vacíos quedan en null.
 *  - Conversiones de unidad: hasta 2 formas de presentación
 *    (`conv 1 de`, `conv 1 a`, `conv 1 factor`).
 */
object ProductCsv {

    /** Cabeceras canónicas en orden. La posición 0 = name. */
    private val HEADERS = listOf(
        "nombre",
        "sku",
        "codigo_barras",
        "descripcion",
        "unidad_base",
        "venta_por_peso",
        "stock_minimo",
        "categorias",
        "conv_1_de",
        "conv_1_a",
        "conv_1_factor",
        "conv_2_de",
        "conv_2_a",
        "conv_2_factor",
        "tramo_1_min",
        "tramo_1_max",
        "tramo_1_precio",
        "tramo_2_min",
        "tramo_2_max",
        "tramo_2_precio",
        "tramo_3_min",
        "tramo_3_max",
        "tramo_3_precio",
        "tramo_4_min",
        "tramo_4_max",
        "tramo_4_precio",
        "tramo_5_min",
        "tramo_5_max",
        "tramo_5_precio"
    )

    /** Aliases que aceptamos al leer un CSV (nombre normalizado → headerName). */
    private val HEADER_ALIASES: Map<String, String> = buildMap {
        // Alias keys must already be in normalized form (lowercase, unaccented, single spaces),
        // otherwise they never match. Bare "codigo" means sku and bare "stock" means minStock.
        listOf("nombre", "producto", "nombre producto", "nombre del producto", "articulo", "name")
            .forEach { put(it, "name") }
        listOf("sku", "clave", "clave producto", "codigo", "codigo producto", "code")
            .forEach { put(it, "sku") }
        listOf("codigo barras", "codigo de barras", "barcode", "ean", "upc", "cod barras")
            .forEach { put(it, "barcode") }
        listOf("descripcion", "description", "detalle")
            .forEach { put(it, "description") }
        listOf("unidad base", "unidad", "unit", "um")
            .forEach { put(it, "baseUnit") }
        listOf("venta por peso", "por peso", "pesable", "granel")
            .forEach { put(it, "sellsByWeight") }
        listOf("stock minimo", "minimo", "min stock", "existencia minima", "stock")
            .forEach { put(it, "minStock") }
        listOf("categorias", "categoria", "category", "categories", "departamento")
            .forEach { put(it, "categories") }
        // These targets ("conv1_de") differ from the HEADERS spelling ("conv_1_de"). A header
        // reaches them only through normalization to "conv 1 de".
        for (i in 1..2) {
            put("conv $i de", "conv${i}_de")
            put("conv $i a", "conv${i}_a")
            put("conv $i factor", "conv${i}_factor")
        }
        for (i in 1..5) {
            put("tramo $i min", "tramo${i}_min")
            put("tramo $i max", "tramo${i}_max")
            put("tramo $i precio", "tramo${i}_precio")
        }
    }

    /** Bytes de un CSV de ejemplo UTF-8 con header + 1 fila de referencia. */
    fun sampleCsv(): ByteArray {
        // These 29 values follow HEADERS order. The empty third-tier max means 50 and above. The
        // second conversion and tiers 4–5 are left blank.
        val example = listOf(
            "Coca-Cola 600ml", "COC01", "7501055300120",
            "Refresco de cola", "PIEZA", "NO", "10",
            "Bebidas;Refrescos",
            "PAQUETE", "PIEZA", "24",
            "", "", "",
            "1", "9", "18.00",
            "10", "49", "16.50",
            "50", "", "15.00",
            "", "", "",
            "", "", ""
        )
        val sb = StringBuilder()
        sb.append(HEADERS.joinToString(",")).append('\n')
        sb.append(example.joinToString(",") { quoteCsvField(it) }).append('\n')
        return sb.toString().encodeToByteArray()
    }

    /** Una fila leída del CSV — campos sin parsear (texto crudo). */
    data class Row(
        val rowNumber: Int,         // 1-based, contando header como fila 1
        val name: String?,
        val sku: String?,
        val barcode: String?,
        val description: String?,
        val baseUnit: String?,
        val sellsByWeight: String?,
        val minStock: String?,
        val categories: String?,    // separadas por `;`
        val conversions: List<Conversion>,
        val priceTiers: List<Tier>,
        /** Columnas no estándar (encabezado original → valor). */
        val extraData: Map<String, String> = emptyMap()
    )

    data class Conversion(val from: String?, val to: String?, val factor: String?)
    data class Tier(val min: String?, val max: String?, val price: String?)

    /** Parsea bytes CSV en una lista de filas. NO valida. */
    fun parse(bytes: ByteArray): List<Row> {
        /**
         * A "\r\n" pair counts as one break so CRLF files are split once per line instead of
         * leaving empty lines between rows. Breaks inside quoted fields stay in the field.
         */
        val text = bytes.decodeToString().trimStart('\uFEFF') // BOM
        val lines = splitCsvRecords(text)
        if (lines.isEmpty()) return emptyList()

        val headerCells = splitCsvLine(lines.first()).map { it.trim() }
        // keyNorm → índice (para mapeo de columnas conocidas)
        val keyToIndex = HashMap<String, Int>()
        // índice → si fue reconocida como canónica
        val recognized = BooleanArray(headerCells.size)
        /**
         * Headers are normalized before lookup: lowercase, accents and ñ folded, underscores to
         * spaces, runs of spaces collapsed. For example "Código_de_Barras" becomes "codigo de
         * barras" and "tramo_2_precio" becomes "tramo 2 precio".
         */
        headerCells.forEachIndexed { i, name ->
            val normalized = name.trim().lowercase()
                .replace('á', 'a').replace('é', 'e').replace('í', 'i')
                .replace('ó', 'o').replace('ú', 'u').replace('ñ', 'n')
                .replace('_', ' ')
                .split(' ').filter { it.isNotBlank() }.joinToString(" ")
            val canonical = HEADER_ALIASES[normalized]
            if (canonical != null) {
                recognized[i] = true
                // When several columns map to the same field, the first one wins. Later duplicates
                // are still marked recognized, so their values are dropped instead of going to
                // extraData.
                if (!keyToIndex.containsKey(canonical)) keyToIndex[canonical] = i
            }
        }

        return lines.drop(1)
            .mapIndexedNotNull { lineIdx, rawLine ->
                if (rawLine.isBlank()) return@mapIndexedNotNull null
                val cells = splitCsvLine(rawLine)
                fun col(key: String): String? {
                    val i = keyToIndex[key] ?: return null
                    // A missing cell on a short row, or a blank cell, gives null rather than "".
                    return cells.getOrNull(i)?.trim()?.takeIf { it.isNotBlank() }
                }
                // Columnas no reconocidas con nombre de encabezado → extraData
                val extra = LinkedHashMap<String, String>()
                headerCells.forEachIndexed { i, name ->
                    if (!recognized[i] && name.isNotBlank()) {
                        val v = cells.getOrNull(i)?.trim()
                        // Extras are keyed by the trimmed original header. If two unrecognized
                        // columns share a name, the later value overwrites the earlier.
                        if (!v.isNullOrBlank()) extra[name] = v
                    }
                }
                Row(
                    rowNumber = lineIdx + 2,
                    name = col("name"),
                    sku = col("sku"),
                    barcode = col("barcode"),
                    description = col("description"),
                    baseUnit = col("baseUnit"),
                    sellsByWeight = col("sellsByWeight"),
                    minStock = col("minStock"),
                    categories = col("categories"),
                    conversions = listOf(
                        Conversion(col("conv1_de"), col("conv1_a"), col("conv1_factor")),
                        Conversion(col("conv2_de"), col("conv2_a"), col("conv2_factor"))
                    ),
                    priceTiers = (1..5).map { n ->
                        Tier(col("tramo${n}_min"), col("tramo${n}_max"), col("tramo${n}_precio"))
                    },
                    extraData = extra
                )
            }
    }

    // ─── Exportación ───────────────────────────────────────────────

    /** Datos de un producto listos para escribir en el CSV de exportación. */
    data class ExportProduct(
        val name: String,
        val sku: String,
        val barcode: String?,
        val description: String?,
        val baseUnit: String,
        val sellsByWeight: Boolean,
        val minStock: Double,
        val categories: List<String>,
        val conversions: List<ExportConversion>,
        val priceTiers: List<ExportTier>
    )

    data class ExportConversion(val fromUnit: String, val toUnit: String, val factor: Double)
    data class ExportTier(val minQuantity: Double, val maxQuantity: Double?, val pricePerUnit: Double)

    /** Genera bytes CSV UTF-8 con encabezado y una fila por producto. */
    fun export(products: List<ExportProduct>): ByteArray {
        val sb = StringBuilder()
        sb.append(HEADERS.joinToString(",")).append('\n')
        for (p in products) {
            // Eight fixed cells plus 2×3 conversion cells plus 5×3 tier cells gives 29, matching
            // HEADERS one-to-one.
            val cells = mutableListOf(
                quoteCsvField(p.name),
                quoteCsvField(p.sku),
                quoteCsvField(p.barcode ?: ""),
                quoteCsvField(p.description ?: ""),
                p.baseUnit,
                if (p.sellsByWeight) "SI" else "NO",
                formatNumber(p.minStock),
                quoteCsvField(p.categories.joinToString(";")),
            )
            // Conversiones (hasta 2)
            for (i in 0..1) {
                val c = p.conversions.getOrNull(i)
                if (c != null) {
                    cells.add(c.fromUnit)
                    cells.add(c.toUnit)
                    cells.add(formatNumber(c.factor))
                } else {
                    cells.addAll(listOf("", "", ""))
                }
            }
            // Tramos de precio (hasta 5)
            for (i in 0..4) {
                val t = p.priceTiers.getOrNull(i)
                if (t != null) {
                    cells.add(formatNumber(t.minQuantity))
                    // An empty max marks an open-ended top tier. parse reads it back as null.
                    cells.add(t.maxQuantity?.let { formatNumber(it) } ?: "")
                    cells.add(formatNumber(t.pricePerUnit))
                } else {
                    cells.addAll(listOf("", "", ""))
                }
            }
            sb.append(cells.joinToString(",")).append('\n')
        }
        /**
         * Written as UTF-8 without a BOM. parse strips a leading BOM if one is present.
         */
        return sb.toString().encodeToByteArray()
    }

    /**
     * Quotea un campo si contiene coma, comilla o salto de línea.
     * Dobla las comillas internas (`"` → `""`).
     */
    private fun quoteCsvField(value: String): String {
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\""
        }
        return value
    }

    /** Formatea un número sin decimales cuando es entero. */
    private fun formatNumber(value: Double): String {
        // Whole values drop the decimal, so 24.0 gives "24" while 16.5 stays "16.5". NaN, and
        // values beyond the Long range, fail this check and fall back to Double.toString.
        return if (value == value.toLong().toDouble()) {
            value.toLong().toString()
        } else {
            value.toString()
        }
    }

    /** Separa el texto en registros; los saltos de línea entre comillas no cortan el registro. */
    private fun splitCsvRecords(text: String): List<String> {
        val result = ArrayList<String>()
        val sb = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            when {
                ch == '"' -> {
                    inQuotes = !inQuotes; sb.append(ch)
                }
                !inQuotes && (ch == '\n' || ch == '\r') -> {
                    result.add(sb.toString()); sb.clear()
                    if (ch == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                }
                else -> sb.append(ch)
            }
            i++
        }
        result.add(sb.toString())
        return result
    }

    /** Split simple que respeta comillas dobles. */
    private fun splitCsvLine(line: String): List<String> {
        val result = ArrayList<String>()
        val sb = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                // Inside quotes a doubled quote yields one literal quote, and the extra i++ skips
                // its partner.
                inQuotes && ch == '"' && i + 1 < line.length && line[i + 1] == '"' -> {
                    sb.append('"'); i++
                }
                inQuotes && ch == '"' -> inQuotes = false
                // Quotes are stripped, not kept, and may open mid-field. For example ab"c,d"e
                // yields the single cell abc,de. An unclosed quote makes the rest of the line one
                // cell.
                !inQuotes && ch == '"' -> inQuotes = true
                !inQuotes && ch == ',' -> {
                    result.add(sb.toString()); sb.clear()
                }
                else -> sb.append(ch)
            }
            i++
        }
        // The last field is always added, so "a," gives ["a", ""] and an empty line gives [""].
        result.add(sb.toString())
        return result
    }
}
