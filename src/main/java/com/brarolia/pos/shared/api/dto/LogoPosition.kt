/*
 * Horizontal alignment of a logo, serialized by its constant name.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
enum class LogoPosition { LEFT, CENTER, RIGHT }
