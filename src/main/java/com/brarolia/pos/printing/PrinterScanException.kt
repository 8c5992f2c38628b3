package com.brarolia.pos.printing

/** Error de la consulta de impresoras. */
class PrinterScanException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
