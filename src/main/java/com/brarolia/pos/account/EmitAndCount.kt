/*
 * Runs as a suspend block that deactivates the custom base unit with the captured id, then
 * increments a shared Compose counter.
 */
package com.brarolia.pos.account

import androidx.compose.runtime.MutableState
import com.brarolia.pos.catalog.cache.CustomBaseUnitInfo
import com.brarolia.pos.catalog.cache.CustomBaseUnitRepository
import kotlinx.coroutines.CoroutineScope

internal class EmitAndCount(
	private val sink: CustomBaseUnitRepository,
	private val source: CustomBaseUnitInfo,
	private val counter: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		sink.deactivateCustomBaseUnit(source.id)
		// This runs only after the deactivate call returns, so a thrown failure leaves the count
		// unchanged.
		counter.value += 1
	}
}
