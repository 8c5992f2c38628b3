package com.brarolia.pos.sync

/** Marker interface without members. */
interface ActivationHasher
