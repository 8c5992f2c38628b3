/*
 * Runs as a suspend block that deactivates the custom unit with the captured id, then increments a
 * shared Compose counter.
 */
package com.brarolia.pos.account

import androidx.compose.runtime.MutableState
import com.brarolia.pos.catalog.cache.CustomUnitInfo
import com.brarolia.pos.catalog.cache.CustomUnitRepository
import kotlinx.coroutines.CoroutineScope

internal class EmitSimpleAndCount(
	private val sink: CustomUnitRepository,
	private val source: CustomUnitInfo,
	private val counter: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		sink.deactivateCustomUnit(source.id)
		// This runs only after the deactivate call returns, so a failure leaves the count as it
		// was.
		counter.value += 1
	}
}
