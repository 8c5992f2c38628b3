package com.brarolia.pos.cashclose.ui

import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography

/**
 * clearCartButtonLambda builds its SimpleTextButton inline; the other lambdas delegate to private
 * functions below, and all are created once with the object.
 */
internal object CartButtons {

    /**
     * Lambda for clear cart button.
     */
    val clearCartButtonLambda: @Composable () -> Unit = {
        SimpleTextButton(
            text = "Limpiar carrito",
            icon = Icons.Default.DeleteSweep,
            tone = TextButtonTone.Danger
        )
    }

    /**
     * Lambda for the "Guardar" label inside a button row.
     */
    val confirmSaveDialogLambda: @Composable RowScope.() -> Unit = { confirmSaveDialogContent() }

    /**
     * Lambda for the "No" label inside a button row.
     */
    val cancelDialogLambda: @Composable RowScope.() -> Unit = { cancelDialogContent() }

    /**
     * Lambda for the save to record label.
     */
    val saveToRecordButtonLambda: @Composable () -> Unit = { saveToRecordButtonContent() }

    /**
     * Lambda for cart icon.
     */
    val cartIconLambda: @Composable () -> Unit = { cartIconContent() }

    /**
     * Lambda for the F5 key hint.
     */
    val f5ButtonLambda: @Composable () -> Unit = { f5ButtonContent() }

    /**
     * Lambda for the quick sales label.
     */
    val quickSalesButtonLambda: @Composable () -> Unit = { quickSalesButtonContent() }

    /**
     * Lambda for quick sales icon.
     */
    val quickSalesIconLambda: @Composable () -> Unit = { quickSalesIconContent() }

    /**
     * The RowScope receiver on the dialog lambdas matches the content slot of Material 3 buttons,
     * so they can be passed there unchanged.
     */
    @Composable
    private fun confirmSaveDialogContent() {
        Text("Guardar")
    }

    @Composable
    private fun cancelDialogContent() {
        Text("No")
    }

    @Composable
    private fun saveToRecordButtonContent() {
        Text(text = "Guardar en la ficha")
    }

    @Composable
    private fun cartIconContent() {
        // 20.dp, above the 18.dp icons used elsewhere and below the 24.dp default; with no
        // description, screen readers skip it.
        Icon(Icons.Default.Bolt, contentDescription = null, modifier = Modifier.size(20.dp))
    }

    @Composable
    private fun f5ButtonContent() {
        // The explicit color and fontSize take precedence over PosTypography.caption; alpha 0.7f
        // renders the primary text color at 70% opacity.
        Text(
            text = "F5",
            color = PosColors.TextPrimary.copy(alpha = 0.7f),
            fontSize = 12.sp,
            style = PosTypography.caption
        )
    }

    @Composable
    private fun quickSalesButtonContent() {
        Text(text = "Ventas rápidas")
    }

    @Composable
    private fun quickSalesIconContent() {
        // No size modifier, so this icon keeps its default size, unlike cartIconContent, which
        // draws the same image at 20.dp.
        Icon(Icons.Default.Bolt, contentDescription = null)
    }
}

/** Tones of [SimpleTextButton]. */
internal enum class TextButtonTone { Danger }

/** Icon and label in the tone's color: the content of a text button. */
@Composable
private fun SimpleTextButton(text: String, icon: ImageVector, tone: TextButtonTone) {
    val color = when (tone) {
        TextButtonTone.Danger -> PosColors.Danger
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
        Text(text, color = color)
    }
}
