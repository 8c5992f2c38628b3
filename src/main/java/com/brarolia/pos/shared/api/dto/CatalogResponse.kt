package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Reply of CatalogApi.getCatalog; no caller reads a member of it. */
@Serializable
class CatalogResponse
