package com.brarolia.pos.printer.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.printing.DiscoveredPrinter
import com.brarolia.pos.postsale.PostSaleConfig
import com.brarolia.pos.shared.api.dto.LogoPosition
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.PrinterType

/**
 * Printer settings shown in a dialog that is not limited to the platform's default
 * width; the content layout follows the current window size class.
 */
@Composable
fun PrinterConfigDialog(
    dto: PrinterConfigDto,
    formState: PrinterFormState,
    onSave: (PrinterConfigDto, PrinterFormState, PostSaleConfig) -> Unit,
    onFormStateChange: (PrinterFormState) -> Unit,
    onCancel: () -> Unit,
    onDtoChange: (PrinterConfigDto) -> Unit = {},
    postSaleConfig: PostSaleConfig = PostSaleConfig(),
    isSaving: Boolean = false,
    receiptLogo: ByteArray? = null,
    logoPosition: LogoPosition = LogoPosition.CENTER,
    logoFileName: String? = null,
    onPickLogo: () -> Unit = {},
    onClearLogo: () -> Unit = {},
    onLogoPositionChange: (LogoPosition) -> Unit = {},
    discoveredPrinters: List<DiscoveredPrinter>? = null,
    showHeader: Boolean = false,
    onPrinterTypeChange: (PrinterType) -> Unit = {},
) {
    val isCompact = LocalWindowSizeClass.current.isCompact
    // Back press or a tap outside the dialog calls onCancel, so dismissing behaves the same as
    // pressing Cancel. Turning off the platform default width leaves the content to size itself,
    // which the compact and wide layouts rely on.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Every argument is forwarded unchanged, and showAsDialog marks this as the dialog
        // variant. A new parameter must be passed through here too, or the dialog never receives
        // it.
        PrinterConfigContent(
            dto = dto,
            formState = formState,
            onSave = onSave,
            onFormStateChange = onFormStateChange,
            onCancel = onCancel,
            onDtoChange = onDtoChange,
            postSaleConfig = postSaleConfig,
            isSaving = isSaving,
            receiptLogo = receiptLogo,
            logoPosition = logoPosition,
            logoFileName = logoFileName,
            onPickLogo = onPickLogo,
            onClearLogo = onClearLogo,
            onLogoPositionChange = onLogoPositionChange,
            discoveredPrinters = discoveredPrinters,
            showHeader = showHeader,
            onPrinterTypeChange = onPrinterTypeChange,
            showAsDialog = true,
            isCompact = isCompact,
        )
    }
}
