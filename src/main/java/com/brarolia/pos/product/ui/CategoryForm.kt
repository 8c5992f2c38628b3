/*
 * Shows a create-or-edit form for a category, as a modal bottom sheet on compact windows and as a
 * centered dialog otherwise, with both wrappers drawing the same body. The body seeds its own text
 * and icon state from the optional initial category and disables input while saving. On submit it
 * trims the values and turns a blank description or icon into null before calling the caller's
 * callback. Dismissing the wrapper, tapping the close mark or pressing Cancel all call the same
 * cancel callback. The form never hides itself, so it stays on screen until the caller stops
 * composing it.
 */
package com.brarolia.pos.product.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brarolia.pos.core.ui.components.DualButton as PosActionBar
import com.brarolia.pos.core.ui.components.StatusChip as PosAlert
import com.brarolia.pos.core.ui.components.StatusTone as PosAlertLevel
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTextStyle
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowSize
import com.brarolia.pos.shared.api.dto.CategoryDto

/**
 * A null initial means a new category, which sets the title and leaves every field empty. All
 * arguments reach the body unchanged; only fullScreen differs between the two wrappers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryForm(
    initial: CategoryDto?,
    onCancel: () -> Unit,
    onSubmit: (name: String, description: String?, icon: String?) -> Unit,
    error: String? = null,
    saving: Boolean = false,
) {
    // En pantallas compactas el formulario se muestra como hoja inferior; si no, como diálogo.
    if (LocalWindowSize.current.isCompact) {
        // skipPartiallyExpanded makes the sheet open fully expanded, with no half-height stop.
        ModalBottomSheet(
            onDismissRequest = onCancel,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = PosPalette.SurfaceBase,
        ) {
            // fullScreen picks a layout with side padding and no background of its own, because
            // the sheet already paints SurfaceBase.
            CategoryFormBody(initial, onCancel, onSubmit, error, saving, fullScreen = true)
        }
    } else {
        Dialog(onDismissRequest = onCancel) {
            // Dialog paints no surface, so the default layout draws its own rounded SurfaceBase
            // card.
            CategoryFormBody(initial, onCancel, onSubmit, error, saving)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CategoryFormBody(
    initial: CategoryDto?,
    onCancel: () -> Unit,
    onSubmit: (name: String, description: String?, icon: String?) -> Unit,
    error: String? = null,
    saving: Boolean = false,
    fullScreen: Boolean = false,
) {
    // remember has no key, so these values are read from initial only on first composition. If the
    // caller passes a different initial while the body stays composed, the fields keep the old
    // text.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var description by remember { mutableStateOf(initial?.description ?: "") }
    var icon by remember { mutableStateOf(initial?.icon ?: "") }

    // Modifier order matters. verticalScroll comes before padding so the padding scrolls with the
    // content. In the card variant, background comes before padding so the padding sits inside the
    // colored card. widthIn(max = 400) before fillMaxWidth fills the width but caps it at 400dp.
    val containerModifier = if (fullScreen) {
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp)
    } else {
        Modifier
            .background(PosPalette.SurfaceBase, RoundedCornerShape(12.dp))
            .widthIn(max = 400.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    }

    Column(
        modifier = containerModifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (initial == null) "Nueva categoría" else "Editar categoría",
                style = PosTextStyle.Title.copy(color = PosPalette.TextPrimary),
            )
            // The close mark has no ripple, because indication is null.
            Text(
                "✕",
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onCancel,
                ),
                style = PosTextStyle.Body.copy(color = PosPalette.TextSecondary),
            )
        }

        // Name is the only required field: the Save button stays disabled while it is blank.
        PosTextField(
            value = name,
            onValueChange = { name = it },
            label = "Nombre",
            placeholder = "Ej: Bebidas",
            enabled = !saving,
            modifier = Modifier.fillMaxWidth(),
        )
        PosTextField(
            value = description,
            onValueChange = { description = it },
            label = "Descripción",
            placeholder = "Opcional",
            singleLine = false,
            enabled = !saving,
            modifier = Modifier.fillMaxWidth(),
        )

        // Selector de icono: un chip sin icono ("—") seguido de las opciones de CategoryIcons.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Ícono",
                style = PosTextStyle.JetBrainsMonoCaption.copy(color = PosPalette.TextSecondary),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Any blank icon, including whitespace, counts as "no icon" and highlights this
                // chip. Clicking it stores an empty string, which is submitted as null.
                OptionChip(selected = icon.isBlank(), enabled = !saving, onClick = { icon = "" }) {
                    Text(
                        "—",
                        style = PosTextStyle.Body.copy(color = if (icon.isBlank()) PosPalette.ColorPrimary else PosPalette.TextSecondary),
                    )
                }
                for (option in CategoryIcons.options) {
                    // Selection needs an exact key match. A non-blank initial icon that matches no
                    // option highlights no chip. It is still submitted, trimmed, unless the user
                    // picks another.
                    val selected = icon == option.key
                    OptionChip(
                        selected = selected,
                        enabled = !saving,
                        onClick = { icon = option.key },
                    ) {
                        Icon(
                            imageVector = option.icon,
                            contentDescription = option.label,
                            tint = if (selected) PosPalette.ColorPrimary else PosPalette.TextSecondary,
                        )
                    }
                }
            }
        }

        // The error is shown just as the caller passes it. Editing the fields does not clear it.
        if (error != null) {
            PosAlert(text = error, tone = PosAlertLevel.Error)
        }

        Spacer(Modifier.height(4.dp))
        // Example: name "  Bebidas ", description "   " and icon "" submit as ("Bebidas", null,
        // null). Because a blank name disables the button, the trimmed name is never empty.
        PosActionBar(
            primaryText = if (saving) "Guardando..." else "Guardar",
            onPrimary = {
                onSubmit(
                    name.trim(),
                    description.trim().ifBlank { null },
                    icon.trim().ifBlank { null },
                )
            },
            secondaryText = "Cancelar",
            onSecondary = onCancel,
            primaryEnabled = name.isNotBlank() && !saving,
            secondaryEnabled = !saving,
        )
    }
}

/** Chip de opción de icono: fondo y borde resaltados si está seleccionado. */
@Composable
private fun OptionChip(
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // A selected chip gets the info fill, a primary-colored ring and a 2dp border instead of 1dp.
    val background = if (selected) PosPalette.SubtleInfo else PosPalette.SurfaceBase
    val ring = if (selected) PosPalette.ColorPrimary else PosPalette.BorderSubtle
    // clip comes before background so the fill follows the 8dp rounded corners. When enabled is
    // false, clicks are ignored, but the chip looks the same.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .border(if (selected) 2.dp else 1.dp, ring, RoundedCornerShape(8.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The content is centered in the 44dp square.
        content()
    }
}
