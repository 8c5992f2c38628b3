/*
 * Suspending contract to open a cash drawer using a printer configuration.
 */
package com.brarolia.pos.printing

import com.brarolia.pos.shared.api.dto.PrinterConfigDto

interface CashDrawerOpener {
    suspend fun openDrawer(config: PrinterConfigDto)
}
