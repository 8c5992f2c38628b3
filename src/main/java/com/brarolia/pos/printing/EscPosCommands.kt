package com.brarolia.pos.printing

/**
 * Comandos ESC/POS de impresoras térmicas.
 * Códigos:
 * - cashDrawerPulse: abre el cajón de dinero.
 * - PAPER_CUT: corta el papel al final del ticket.
 */
object EscPosCommands {
    /**
     * Comando ESC/POS para seleccionar la página de códigos de la impresora térmica.
     * Selecciona la página 0 (“PC437 – USA”), cuyos códigos usa [windowsToIbm437Map]
     * para poder imprimir acentos y símbolos del español como ó, ñ, ¿, ¡, etc.
     */
    val CHARACTER_CODE_PAGE_WIN1252: ByteArray = byteArrayOf(
        0x1b, 0x74, 0x00 // ESC t 0 : selecciona la página de códigos 0 (PC437)
    )

    /**
     * Comando ESC/POS (ESC p m t1 t2) para pulso en cajón de dinero.
     * El pin 5 usa m = 1; cualquier otro valor usa m = 0.
     */

    @JvmStatic
    fun cashDrawerPulse(pin: Int): ByteArray {
        // Only pin 5 selects m = 1; every other value, valid or not, falls back to m = 0.
        val m = if (pin == 5) 1 else 0
        val p = 0x19
        val r = 0xFA
        // Sequence is ESC p m t1 t2. 0xFA is outside the signed Byte range, so toByte() wraps it
        // to -6, and the byte sent is still 0xFA.
        return byteArrayOf(0x1B.toByte(), 0x70, m.toByte(), p.toByte(), r.toByte())
    }


    /**
     * Comando ESC/POS para cortar el papel.
     */
    val PAPER_CUT: ByteArray = byteArrayOf(
        0x1d, 0x56, 0x31 // GS V 49 → corte parcial (partial cut)
    )

    /**
     * ESC @ resets the printer to power-on settings, including the code page, so send it before
     * CHARACTER_CODE_PAGE_WIN1252, not after.
     */
    val INITIALIZE: ByteArray = byteArrayOf(
        0x1b, 0x40 // ESC @ → inicializar impresora
    )

    /** Mapeo de caracteres del español a sus códigos en la página IBM 437. */
    private val windowsToIbm437Map: Map<Char, Byte> = mapOf(
        'á' to 0xA0.toByte(), // U+00E1 → A0
        'é' to 0x82.toByte(), // U+00E9 → 82
        'í' to 0xA1.toByte(), // U+00ED → A1
        'ó' to 0xA2.toByte(), // U+00F3 → A2
        'ú' to 0xA3.toByte(), // U+00FA → A3
        'ñ' to 0xA4.toByte(), // U+00F1 → A4
        'Ñ' to 0xA5.toByte(), // U+00D1 → A5
        'ü' to 0x81.toByte(), // U+00FC → 81
        'Ü' to 0x9A.toByte(), // U+00DC → 9A
        '¿' to 0xA8.toByte(), // U+00BF → A8
        '¡' to 0xAD.toByte(), // U+00A1 → AD
        '°' to 0xF8.toByte()  // U+00B0 → F8
    )

    /** Mapeo de Windows-1252 a una versión ASCII "similar" para la mayoría de impresoras térmicas. */
    private val windows1252ToAsciiMap: Map<Char, Char> = mapOf(
        // Mayúsculas con acento agudo.
        'Á' to 'A', 'É' to 'E', 'Í' to 'I', 'Ó' to 'O', 'Ú' to 'U',
        // Minúsculas con acento grave.
        'à' to 'a', 'è' to 'e', 'ì' to 'i', 'ò' to 'o', 'ù' to 'u',
        // Minúsculas con acento diéresis.
        'ä' to 'a', 'ë' to 'e', 'ï' to 'i', 'ö' to 'o',
    )
}
