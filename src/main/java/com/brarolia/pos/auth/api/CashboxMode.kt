package com.brarolia.pos.auth.api

/** What is held on another PC in a [com.brarolia.pos.cashbox.dialog.ConflictDialog]: the register or the monitor. */
enum class CashboxMode { CAJA, MONITOR }
