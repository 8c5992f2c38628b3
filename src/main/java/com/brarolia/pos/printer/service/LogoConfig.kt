/*
 * Holds logo printing settings; by default the logo is disabled, has no file name and is centred.
 */
package com.brarolia.pos.printer.service

import com.brarolia.pos.shared.api.dto.LogoPosition

data class LogoConfig(
    val enabled: Boolean = false,
    val fileName: String = "",
    val position: LogoPosition = LogoPosition.CENTER,
)
