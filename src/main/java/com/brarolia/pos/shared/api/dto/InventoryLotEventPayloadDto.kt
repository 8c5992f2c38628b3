package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Exactly one member is set, by event type. */
@Serializable
data class InventoryLotEventPayloadDto(
    val lot: InventoryLotDto? = null,
    val consumption: LotConsumptionDto? = null,
    val activeLot: ProductActiveLotDto? = null,
)
