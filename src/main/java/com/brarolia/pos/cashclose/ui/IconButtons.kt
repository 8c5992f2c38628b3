/*
 * Supplies fixed icon slots for buttons: each public val wraps one private composable in a lambda
 * built once with the object, so every read returns the same instance. Callers pass no arguments,
 * so glyph, size, tint and description are set only here. Icons given a description are announced
 * by accessibility services, while those given null are treated as decorative.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Print
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosColors

internal object IconButtons {

    /**
     * Lambda for primary icon.
     */
    val primaryIconLambda: @Composable () -> Unit = { primaryIconContent() }

    /**
     * Lambda for secondary icon.
     */
    val secondaryIconLambda: @Composable () -> Unit = { secondaryIconContent() }

    /**
     * Lambda for tertiary icon.
     */
    val tertiaryIconLambda: @Composable () -> Unit = { tertiaryIconContent() }

    /**
     * Lambda for the back arrow icon.
     */
    val backButtonLambda: @Composable () -> Unit = { backButtonContent() }

    /**
     * Lambda for the history icon with its description.
     */
    val historyButtonLambda: @Composable () -> Unit = { historyButtonContent() }

    /**
     * Lambda for history icon.
     */
    val historyIconLambda: @Composable () -> Unit = { historyIconContent() }

    /**
     * Lambda for sales icon.
     */
    val salesIconLambda: @Composable () -> Unit = { salesIconContent() }

    /**
     * Lambda for report icon.
     */
    val reportIconLambda: @Composable () -> Unit = { reportIconContent() }

    /**
     * Lambda for exit icon.
     */
    val exitIconLambda: @Composable () -> Unit = { exitIconContent() }

    @Composable
    private fun primaryIconContent() {
        // Primary, secondary and tertiary all draw the same 18 dp forward arrow. No tint is set,
        // so Icon takes the surrounding content color and the enclosing button decides the tone.
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    @Composable
    private fun secondaryIconContent() {
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    @Composable
    private fun tertiaryIconContent() {
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    @Composable
    private fun backButtonContent() {
        // No size is set, so Icon keeps its default 24 dp. The Primary tint overrides the button's
        // content color, and the AutoMirrored arrow flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = PosColors.Primary)
    }

    @Composable
    private fun historyButtonContent() {
        Icon(Icons.Filled.History, contentDescription = "Historial de cortes", tint = PosColors.Primary)
    }

    @Composable
    private fun historyIconContent() {
        // This uses the same History glyph as the described variant, but it is decorative and 18
        // dp like the untinted icons here.
        Icon(Icons.Filled.History, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    @Composable
    private fun salesIconContent() {
        // The sales slot draws the Print glyph and the report slot draws Menu, so the glyph
        // follows these calls, not the val names.
        Icon(Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    @Composable
    private fun reportIconContent() {
        Icon(Icons.Filled.Menu, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    @Composable
    private fun exitIconContent() {
        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
