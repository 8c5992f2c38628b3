/*
 * Renders the app's standard button. PosButton picks one of three Material 3 button composables
 * (Button, OutlinedButton or TextButton) based on a ButtonStyle and fills in palette colors. The
 * click handler, modifier, enabled flag, shape and padding are passed the same way to every
 * branch. Every branch hands its inner content to ButtonContent, so label typography and icon
 * spacing stay identical across styles. Only the two filled styles set disabled colors explicitly;
 * the outlined and text styles set just a content color and leave the rest to ButtonDefaults.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.ThemeShapes as posShapes

/** Looks of [PosButton]: solid, outlined, outlined danger, solid danger and text-only. */
enum class ButtonStyle { Primary, Secondary, Danger, DangerFilled, Ghost }

/**
 * The caller's modifier is applied to the outer button only, never to the label; the icons are
 * optional slots placed before and after the text.
 */
@Composable
fun PosButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.Primary,
    enabled: Boolean = true,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    // Built once and shared by all five branches so every style has the same footprint, 24dp left
    // and right and 10dp top and bottom; changing it here resizes every button.
    val contentPadding = PaddingValues(horizontal = 24.dp, vertical = 10.dp)

    when (style) {
        ButtonStyle.Primary -> {
            // When disabled, the container and content keep the same hue at half opacity, for
            // example the primary color at alpha 0.5, instead of Material's default disabled
            // colors.
            Button(
                onClick = onClick,
                modifier = modifier,
                enabled = enabled,
                shape = posShapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = PosPalette.primary,
                    contentColor = PosPalette.white,
                    disabledContainerColor = PosPalette.primary.copy(alpha = 0.5f),
                    disabledContentColor = PosPalette.white.copy(alpha = 0.5f),
                ),
                contentPadding = contentPadding,
            ) {
                ButtonContent(text, leadingIcon, trailingIcon)
            }
        }

        ButtonStyle.Secondary -> {
            // Only contentColor is overridden, so the disabled look comes from
            // ButtonDefaults.outlinedButtonColors; the border color is fixed here and does not
            // change when enabled is false.
            OutlinedButton(
                onClick = onClick,
                modifier = modifier,
                enabled = enabled,
                shape = posShapes.medium,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = PosPalette.carbon,
                ),
                border = BorderStroke(1.dp, PosPalette.border),
                contentPadding = contentPadding,
            ) {
                ButtonContent(text, leadingIcon, trailingIcon)
            }
        }

        ButtonStyle.Danger -> {
            // Same structure as Secondary, but with danger-colored text and a dangerBg-colored
            // border.
            OutlinedButton(
                onClick = onClick,
                modifier = modifier,
                enabled = enabled,
                shape = posShapes.medium,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = PosPalette.danger,
                ),
                border = BorderStroke(1.dp, PosPalette.dangerBg),
                contentPadding = contentPadding,
            ) {
                ButtonContent(text, leadingIcon, trailingIcon)
            }
        }

        ButtonStyle.DangerFilled -> {
            // Mirrors Primary with danger as the container color, including the half-opacity
            // disabled colors.
            Button(
                onClick = onClick,
                modifier = modifier,
                enabled = enabled,
                shape = posShapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = PosPalette.danger,
                    contentColor = PosPalette.white,
                    disabledContainerColor = PosPalette.danger.copy(alpha = 0.5f),
                    disabledContentColor = PosPalette.white.copy(alpha = 0.5f),
                ),
                contentPadding = contentPadding,
            ) {
                ButtonContent(text, leadingIcon, trailingIcon)
            }
        }

        ButtonStyle.Ghost -> {
            // Has no border and no container color; only the content color is set, to steel.
            TextButton(
                onClick = onClick,
                modifier = modifier,
                enabled = enabled,
                shape = posShapes.medium,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = PosPalette.steel,
                ),
                contentPadding = contentPadding,
            ) {
                ButtonContent(text, leadingIcon, trailingIcon)
            }
        }
    }
}

/**
 * Called inside each button's content slot, which is a Row, so the pieces are laid out
 * horizontally in the order they are emitted.
 */
@Composable
private fun ButtonContent(
    text: String,
    leadingIcon: (@Composable () -> Unit)?,
    trailingIcon: (@Composable () -> Unit)?,
) {
    // The 8dp spacer is added only when the icon exists, so a label without icons gets no extra
    // gap; with a leading icon the order is icon, 8dp, text.
    leadingIcon?.let {
        it()
        Spacer(Modifier.width(8.dp))
    }
    Text(
        text = text,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
    // Here the spacer comes before the icon, mirroring the leading case so the gap always sits
    // between the text and the icon.
    trailingIcon?.let {
        Spacer(Modifier.width(8.dp))
        it()
    }
}
