package com.brarolia.pos.product.ui

import androidx.compose.runtime.MutableState
import com.brarolia.pos.inventory.InventoryLotLedger
import com.brarolia.pos.shared.api.dto.ProductDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock

// Coroutine body: stores the lot with the current timestamp, resets the flag and bumps the counter.
internal fun productSaveEffect(
    repository: InventoryLotLedger,
    product: ProductDto,
    code: String,
    description: String,
    flag: MutableState<Boolean>,
    counter: MutableState<Int>,
): suspend CoroutineScope.() -> Unit = {
    repository.setActiveLot(product.id, code, description, Clock.System.now().toString())
    flag.value = false
    counter.value = counter.value + 1
}
