/*
 * Wraps an EnaroDb as an ActivationHasher and declares no members itself.
 */
package com.brarolia.pos.sync

import com.brarolia.pos.db.EnaroDb

class SalesDbAdapter(private val db: EnaroDb) : ActivationHasher
