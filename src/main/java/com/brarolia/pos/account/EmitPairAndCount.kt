/*
 * Runs as a suspend block that creates a custom base unit from the first field's value and the
 * captured text. It then clears three form fields and bumps a shared counter.
 */
package com.brarolia.pos.account

import androidx.compose.runtime.MutableState
import com.brarolia.pos.catalog.cache.CustomBaseUnitRepository
import kotlinx.coroutines.CoroutineScope

internal class EmitPairAndCount(
	private val sink: CustomBaseUnitRepository,
	private val text: String,
	private val firstText: MutableState<String>,
	private val secondText: MutableState<String>,
	private val thirdText: MutableState<String>,
	private val counter: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		sink.createCustomBaseUnit(firstText.value, text)
		// Clearing comes after the create call, so the read above still sees the entered value.
		firstText.value = ""
		secondText.value = ""
		thirdText.value = ""
		counter.value += 1
	}
}
