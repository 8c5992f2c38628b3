package com.brarolia.pos.product.ui

import androidx.compose.runtime.MutableState
import com.brarolia.pos.catalog.cache.CustomBaseUnitRepository
import kotlinx.coroutines.CoroutineScope

// Coroutine body: creates the base unit, then bumps the counter state.
internal fun incrementCounterEffect(
    repository: CustomBaseUnitRepository,
    code: String,
    counter: MutableState<Int>,
): suspend CoroutineScope.() -> Unit = {
    repository.createCustomBaseUnit(id = null, name = code)
    counter.value = counter.value + 1
}
