/*
 * Runs as a suspend block that creates a custom unit from the current name and code fields plus
 * the captured text and price. It then clears five form fields and increments a shared counter.
 */
package com.brarolia.pos.account

import androidx.compose.runtime.MutableState
import com.brarolia.pos.catalog.cache.CustomUnitRepository
import kotlinx.coroutines.CoroutineScope

internal class EmitDetailedAndCount(
	private val sink: CustomUnitRepository,
	private val text: String,
	private val price: Double,
	private val nameText: MutableState<String>,
	private val codeText: MutableState<String>,
	private val categoryText: MutableState<String>,
	private val detailText: MutableState<String>,
	private val extraText: MutableState<String>,
	private val counter: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		sink.createCustomUnit(nameText.value, text, codeText.value, price)
		// The fields are cleared only after the create call returns. Category, detail and extra
		// are reset even though they are not passed to the repository.
		codeText.value = ""
		nameText.value = ""
		detailText.value = ""
		categoryText.value = ""
		extraText.value = ""
		counter.value += 1
	}
}
