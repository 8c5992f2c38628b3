/*
 * Collects unlink effects and, on Unlinked, calls whatever callback the State holds at that
 * moment.
 */
package com.brarolia.pos.account

import androidx.compose.runtime.State
import com.brarolia.pos.entitlements.ui.UnlinkViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class UiEventCollector(
    private val onEvent: State<() -> Unit>,
) : FlowCollector<UnlinkViewModel.Effect> {
    override suspend fun emit(value: UnlinkViewModel.Effect) {
        when (value) {
            UnlinkViewModel.Effect.Unlinked -> onEvent.value.invoke()
        }
    }
}
