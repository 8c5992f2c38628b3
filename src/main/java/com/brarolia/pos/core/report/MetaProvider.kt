package com.brarolia.pos.core.report

/**
 * Supplies the [ReportMeta] (business name, RFC, generation timestamp, logo)
 * for a report.
 */
interface MetaProvider {
    /**
     * Suspending: callers must be inside a coroutine or another suspend function.
     */
    suspend fun loadMeta(): ReportMeta
}

typealias ReportMetaProvider = MetaProvider
