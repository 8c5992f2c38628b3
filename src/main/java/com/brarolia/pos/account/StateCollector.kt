/*
 * Turns plan screen effects into Compose state. A message effect writes its text and tone into two
 * states, while a login navigation effect calls the callback currently held in State.
 */
package com.brarolia.pos.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.entitlements.ui.PlanViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class StateCollector(
    private val titleState: MutableState<String>,
    private val itemState: MutableState<StatusTone>,
    private val onEvent: State<() -> Unit>,
) : FlowCollector<PlanViewModel.UiEffect> {
    override suspend fun emit(value: PlanViewModel.UiEffect) {
        when (value) {
            is PlanViewModel.UiEffect.ShowMessage -> {
                titleState.value = value.text
                itemState.value = value.variant
            }

            // The callback is read from State at emit time, so the latest one runs rather than the
            // one present when the collector was built.
            PlanViewModel.UiEffect.NavigateToLogin -> onEvent.value.invoke()
        }
    }
}
