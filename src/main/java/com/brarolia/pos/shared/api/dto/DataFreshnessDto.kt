package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Reply of GET /api/v1/tenant/data-freshness; no caller reads a member of it yet. */
@Serializable
class DataFreshnessDto
