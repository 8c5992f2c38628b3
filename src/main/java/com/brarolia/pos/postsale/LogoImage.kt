/*
 * Pairs the raw bytes of a logo image with its placement.
 */
package com.brarolia.pos.postsale

import com.brarolia.pos.shared.api.dto.LogoPosition

class LogoImage(
    val logoBytes: ByteArray,
    val position: LogoPosition,
)
