package com.brarolia.pos.feature.claim.presentation

/** Who holds this register (caja): this device (PROPIA), another one (AJENA), or not known yet. */
enum class ClaimMode { PROPIA, AJENA, DESCONOCIDA }
