package com.brarolia.pos.product.ui

import androidx.compose.runtime.MutableState
import com.brarolia.pos.inventory.InventoryLotLedger
import com.brarolia.pos.shared.api.dto.ProductDto
import kotlinx.coroutines.CoroutineScope

// Coroutine body: clears the lot, resets the flag and bumps the counter.
internal fun productDeleteEffect(
    repository: InventoryLotLedger,
    product: ProductDto,
    flag: MutableState<Boolean>,
    counter: MutableState<Int>,
): suspend CoroutineScope.() -> Unit = {
    repository.clearActiveLot(product.id)
    flag.value = false
    counter.value = counter.value + 1
}
