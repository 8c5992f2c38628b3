package com.brarolia.pos.sync2

/** Pulls the catalog again when the server's sync watermark has moved. */
interface WatermarkSync {
    suspend fun checkAndPull(source: String)
}
