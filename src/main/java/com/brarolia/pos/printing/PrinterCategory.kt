package com.brarolia.pos.printing

/** What [PrinterClassifier] makes of a printer from its name and make/model. */
enum class PrinterCategory { THERMAL, NON_THERMAL, UNKNOWN }
