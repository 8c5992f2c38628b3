package com.brarolia.pos.core.access2

/** PRIMARY: the role's permissions as they are; CONSULTA: only their read-only part. */
enum class AccessMode { PRIMARY, CONSULTA }
