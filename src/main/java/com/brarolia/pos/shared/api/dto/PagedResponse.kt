package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** One page of a list; [page] is zero-based. */
@Serializable
data class PagedResponse<T>(
    val content: List<T>,
    val totalElements: Long,
    val totalPages: Int,
    val page: Int,
    val size: Int,
)
