/*
 * Wraps the Material 3 Switch in EnaroPalette colours and passes state, callback, modifier and
 * enabled straight through.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.theme.EnaroPalette

/**
 * A Switch with a Primary checked track, a Steel unchecked track and a white thumb in every state.
 * When disabled, the same track colours fade to 45% alpha and the borders to 60%, so on and off
 * still look different. The caller owns checked and must update it in onCheckedChange, or the
 * switch will not move.
 */
@Composable
fun ToggleSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = EnaroPalette.White,
            checkedTrackColor = EnaroPalette.Primary,
            checkedBorderColor = EnaroPalette.Primary,
            uncheckedThumbColor = EnaroPalette.White,
            uncheckedTrackColor = EnaroPalette.Steel,
            uncheckedBorderColor = EnaroPalette.Steel,
            disabledCheckedThumbColor = EnaroPalette.White,
            disabledCheckedTrackColor = EnaroPalette.Primary.copy(alpha = 0.45f),
            disabledCheckedBorderColor = EnaroPalette.Primary.copy(alpha = 0.6f),
            disabledUncheckedThumbColor = EnaroPalette.White,
            disabledUncheckedTrackColor = EnaroPalette.Steel.copy(alpha = 0.45f),
            disabledUncheckedBorderColor = EnaroPalette.Steel.copy(alpha = 0.6f),
        ),
    )
}
