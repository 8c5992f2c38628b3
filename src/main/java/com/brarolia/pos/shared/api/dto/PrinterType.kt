/*
 * How the printer is reached; this decides what PrinterConfigDto.address holds.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
enum class PrinterType { USB, ETHERNET }
