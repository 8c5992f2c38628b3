/*
 * Renders the product CSV import flow in a modal and switches between three states. The states are
 * a spinner while a file is validated, a file-picking section, and a summary of a validation
 * response. ImportScreen picks the container from the window size, and ImportContent picks the
 * state from isValidating and whether a response exists. The caller owns the response, the loading
 * flag and the error text, and gets user actions back through the callbacks. Only the errors-only
 * filter flag is held here, and it is passed down to the summary.
 */
package com.brarolia.pos.product.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.ChoiceGroup
import com.brarolia.pos.core.ui.components.DualButton
import com.brarolia.pos.core.ui.components.FilterBar
import com.brarolia.pos.core.ui.components.FilterOption
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.ui.components.EnaroColumn as TableColumn
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.shared.api.dto.ImportRowResult
import com.brarolia.pos.shared.api.dto.ImportValidationResponse

/**
 * Both branches pass the same arguments except isCompact, so any new parameter has to be forwarded
 * in both places. Dismissing the sheet or the dialog from outside calls onCancel, just like the
 * close glyph and the Cancelar button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportScreen(response: ImportValidationResponse?, onDownloadTemplate: () -> Unit, onPickFile: () -> Unit, onFileName: (String) -> Unit, onCancel: () -> Unit, isValidating: Boolean = false, errorMessage: String? = null) {
    val sizeClass = LocalWindowSizeClass.current
    // Bottom sheet on compact screens, dialog otherwise
    if (sizeClass.isCompact) {
        // Skipping the partially expanded state makes the sheet open straight to full height,
        // which suits the content's 94% height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = onCancel, sheetState = sheetState, containerColor = PosPalette.Surface) {
            ImportContent(
                response = response,
                onDownloadTemplate = onDownloadTemplate,
                onPickFile = onPickFile,
                onFileName = onFileName,
                onCancel = onCancel,
                isValidating = isValidating,
                errorMessage = errorMessage,
                isCompact = true,
            )
        }
    } else {
        Dialog(onDismissRequest = onCancel) {
            ImportContent(
                response = response,
                onDownloadTemplate = onDownloadTemplate,
                onPickFile = onPickFile,
                onFileName = onFileName,
                onCancel = onCancel,
                isValidating = isValidating,
                errorMessage = errorMessage,
                isCompact = false,
            )
        }
    }
}

@Composable
private fun ImportContent(response: ImportValidationResponse?, onDownloadTemplate: () -> Unit, onPickFile: () -> Unit, onFileName: (String) -> Unit, onCancel: () -> Unit, isValidating: Boolean, errorMessage: String?, isCompact: Boolean) {
    // The filter flag lives here rather than in ValidationSummary and is passed down with a
    // setter. It survives recompositions while the modal stays composed and starts as false (all
    // rows) each time ImportContent enters composition.
    var showErrorsOnly by remember { mutableStateOf(false) }
    val modifier = if (isCompact) {
        // In the compact case the sheet supplies the surface color, so only the size and padding
        // are set here.
        Modifier.fillMaxWidth().fillMaxHeight(0.94f).padding(horizontal = 20.dp).padding(bottom = 24.dp)
    } else {
        // The background comes before width and padding, so the rounded surface also covers the
        // 24dp padding. The dialog draws no container of its own; it scrolls where the summary is
        // taller than the limit, so the confirm buttons stay reachable.
        Modifier.background(PosPalette.Surface, RoundedCornerShape(12.dp)).width(560.dp).heightIn(max = 600.dp).verticalScroll(rememberScrollState()).padding(24.dp)
    }
    // FileSelectionSection and ValidationSummary emit several children straight into this Column
    // without a wrapper of their own. The 16dp spacing therefore also separates each of their
    // chips, texts and buttons.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The title follows the response: the import title before any result exists and the
            // validation title once one does.
            Text(if (response == null) {
                "Importar productos"
            } else {
                "Resultado de validación"
            }, style = PosTypography.title.copy(color = PosPalette.TextPrimary))
            // The close glyph has no ripple because the indication is null, and it calls the same
            // onCancel as dismissing the modal.
            Text(
                "✕",
                modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onCancel),
                style = PosTypography.body.copy(color = PosPalette.TextSecondary),
            )
        }
        // Error banner
        errorMessage?.let { StatusChip(it, StatusTone.Error) }
        // Loading state
        if (isValidating && response == null) {
            // Spinner only while validating with no result yet. Without a response and not
            // validating, the picker shows. With a response, the summary shows, and isValidating
            // is reused as isImporting. For example, after confirming, a response that is still
            // present plus isValidating true gives the summary with "Importando...".
            ValidatingIndicator()
        } else if (response == null) {
            FileSelectionSection(onDownloadTemplate = onDownloadTemplate, onPickFile = onPickFile, isValidating = isValidating)
        } else {
            ValidationSummary(response = response, showErrorsOnly = showErrorsOnly, isCompact = isCompact, onErrorFilterChange = { showErrorsOnly = it }, onFileName = onFileName, onCancel = onCancel, isImporting = isValidating)
        }
    }
}

/**
 * The drop zone and the wide button both call onPickFile and are both disabled while isValidating
 * is true. The template download stays enabled.
 */
@Composable
private fun FileSelectionSection(onDownloadTemplate: () -> Unit, onPickFile: () -> Unit, isValidating: Boolean) {
    // Tappable drop zone that opens the file picker
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.5f.dp, PosPalette.Border, RoundedCornerShape(12.dp))
            .background(PosPalette.SurfaceMuted)
            .clickable(enabled = !isValidating, onClick = onPickFile)
            .padding(horizontal = 16.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has a null contentDescription because the texts below it already describe the
        // action.
        Icon(Icons.Outlined.CloudUpload, contentDescription = null, modifier = Modifier.size(36.dp), tint = PosPalette.Accent)
        Text("Sube tu archivo .csv", style = PosTypography.body.copy(color = PosPalette.TextPrimary, fontWeight = FontWeight.SemiBold))
        Text("Toca para elegir un archivo", style = PosTypography.bodySmall.copy(color = PosPalette.TextSecondary))
    }
    Text("Descarga la plantilla, llena tus productos y sube el archivo. Tipos aceptados: .csv", style = PosTypography.bodySmall.copy(color = PosPalette.TextSecondary))
    PosButton("Descargar plantilla CSV", onDownloadTemplate, style = ButtonStyle.Ghost)
    PosButton("Elegir archivo y validar", onPickFile, modifier = Modifier.fillMaxWidth(), style = ButtonStyle.Primary, enabled = !isValidating)
}

@Composable
private fun ValidatingIndicator() {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = PosPalette.Accent)
        Text("Validando archivo…", style = PosTypography.body.copy(color = PosPalette.TextPrimary, fontWeight = FontWeight.SemiBold))
        Text("Revisamos filas, SKUs duplicados y formato.", style = PosTypography.bodySmall.copy(color = PosPalette.TextSecondary))
    }
}

/**
 * Shows the row counts, the plan usage, an optional errors filter, the row list and the confirm
 * and cancel buttons. Each of these is emitted directly into the caller's Column.
 */
@Composable
private fun ValidationSummary(response: ImportValidationResponse, showErrorsOnly: Boolean, isCompact: Boolean, onErrorFilterChange: (Boolean) -> Unit, onFileName: (String) -> Unit, onCancel: () -> Unit, isImporting: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatusChip("Total: ${response.totalRows}", StatusTone.Neutral)
        StatusChip("Válidas: ${response.validRows}", StatusTone.Success)
        // The error count chip appears only when at least one row failed.
        if (response.errorRows > 0) StatusChip("Con errores: ${response.errorRows}", StatusTone.Error)
    }
    Text("Productos: ${response.currentProductCount} de ${response.planLimit}", style = PosTypography.bodySmall.copy(color = PosPalette.TextSecondary))
    // The warning is shown for information, and the same flag also disables confirming in
    // canConfirm below.
    if (response.wouldExceedLimit) {
        StatusChip("La importación excede el límite del plan gratuito.", StatusTone.Warning)
    }
    // FilterBar: "Todas" / "Solo errores"
    if (response.errorRows > 0) {
        // The null key stands for "Todas". onSelect maps every key other than "err", including
        // null, to false.
        val filterOptions = listOf(FilterOption(null, "Todas"), FilterOption("err", "Solo errores"))
        val selected = if (showErrorsOnly) "err" else null
        FilterBar(options = filterOptions, selected = selected, onSelect = { onErrorFilterChange(it == "err") })
    }
    // Rows with errors are listed first
    val filteredRows = response.rows.filter { if (showErrorsOnly) it.status != "VALID" else true }.sortedWith(compareBy { if (it.status == "VALID") 1 else 0 })
    // Compact: styled list; Expanded: ChoiceGroup with columns
    if (isCompact) {
        // filteredRows counts any status other than "VALID" as an error and sorts errors first.
        // The sort is stable, so each group keeps its order: VALID r1, ERROR r2, VALID r3 gives
        // r2, r1, r3, and with the filter on, only r2. The compact list composes every row eagerly
        // inside a Column capped at 360dp that scrolls on its own.
        Column(Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            filteredRows.forEach { ImportRowItem(it) }
        }
    } else {
        // The max height bounds this scrolling Column inside the dialog's own verticalScroll.
        // Compose rejects a nested scroll in the same direction when its height is unbounded.
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
            val columns = listOf<TableColumn<ImportRowResult>>(
                TableColumn("Fila", 0.6f, isPrimary = true) { Text("${it.rowNumber}") },
                TableColumn("Nombre", 2f) { Text(it.productName ?: "—") },
                TableColumn("SKU", 1f, isPrimary = true) { Text(it.productSku ?: "—") },
                TableColumn("Accion", 1f) { Text(actionLabel(it)) },
                TableColumn("Detalle", 2f) { Text(it.errors.joinToString("; ")) },
            )
            // The table gets the same filtered and sorted rows as the compact list, so the filter
            // and ordering work the same in both layouts.
            ChoiceGroup(items = filteredRows, columns = columns, modifier = Modifier.fillMaxWidth())
        }
    }
    Spacer(Modifier.height(4.dp))
    // The label shows the number of rows to import, for example validRows 12 gives "Confirmar
    // (12)".
    val confirmLabel = if (isImporting) "Importando..." else "Confirmar (${response.validRows})"
    // Error rows alone do not block confirming; 8 valid and 2 error rows can still be confirmed.
    // Zero valid rows, exceeding the plan limit or an import in progress disables the button.
    val canConfirm = !isImporting && response.validRows > 0 && !response.wouldExceedLimit
    // The primary action hands response.importId to onFileName. Cancelar is disabled while
    // importing, but the close glyph and dismissing the modal still reach onCancel.
    DualButton(
        primaryText = confirmLabel,
        onPrimary = { onFileName(response.importId) },
        secondaryText = "Cancelar",
        onSecondary = onCancel,
        primaryEnabled = canConfirm,
        secondaryEnabled = !isImporting
    )
}

/**
 * Compact card for one row: the icon and tint come from status, and a missing or blank name falls
 * back to "—".
 */
@Composable
private fun ImportRowItem(result: ImportRowResult) {
    val isValid = result.status == "VALID"
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, PosPalette.Border, RoundedCornerShape(12.dp))
            .background(PosPalette.Surface)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (isValid) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (isValid) PosPalette.Success else PosPalette.Danger,
        )
        Column(Modifier.weight(1f)) {
            Text(
                result.productName.takeIf { !it.isNullOrBlank() } ?: "—",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = PosTypography.body.copy(color = PosPalette.TextPrimary, fontWeight = FontWeight.SemiBold),
            )
            // A blank SKU is treated like a missing one, so row 7 without a SKU reads "Fila 7" and
            // with one reads "Fila 7 · " followed by the SKU.
            val sku = result.productSku.takeIf { !it.isNullOrBlank() }
            Text("Fila ${result.rowNumber}${if (sku != null) " · $sku" else ""}", style = PosTypography.caption.copy(color = PosPalette.TextSecondary))
            if (result.errors.isNotEmpty()) Text(result.errors.joinToString("; "), style = PosTypography.bodySmall.copy(color = PosPalette.DangerText))
        }
        // The chip text comes from the action while its tone comes from the status, so each is
        // derived on its own.
        StatusChip(actionLabel(result), if (isValid) StatusTone.Success else StatusTone.Error)
    }
}

/**
 * Shared by the table's action column and the compact row chip. Any action other than "CREATE" or
 * "UPDATE" is shown as "Error".
 */
internal fun actionLabel(r: ImportRowResult) = when (r.action) {
    "CREATE" -> "Crear"
    "UPDATE" -> "Actualizar"
    else -> "Error"
}
