package com.brarolia.pos.printer.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.printing.DiscoveredPrinter
import com.brarolia.pos.postsale.PostSaleConfig
import com.brarolia.pos.postsale.PostSaleMode
import com.brarolia.pos.shared.api.dto.LogoPosition
import com.brarolia.pos.shared.api.dto.PaperWidth
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.PrinterType

/**
 * Printer settings shown in a dialog that is not limited to the platform's default
 * width; the content layout follows the current window size class.
 */
@Composable
fun PrinterConfigDialog(
    dto: PrinterConfigDto,
    formState: TicketTemplateSettings,
    onSave: (PrinterConfigDto, TicketTemplateSettings, PostSaleConfig) -> Unit,
    onFormStateChange: (TicketTemplateSettings) -> Unit,
    onCancel: () -> Unit,
    onDtoChange: (PrinterConfigDto) -> Unit = {},
    postSaleConfig: PostSaleConfig = PostSaleConfig(),
    isSaving: Boolean = false,
    receiptLogo: ByteArray? = null,
    logoPosition: LogoPosition = LogoPosition.CENTER,
    logoFileName: String? = null,
    logoWarning: String? = null,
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
            logoWarning = logoWarning,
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

/**
 * Edit form for a printer config, the ticket text and the post-sale config. Edits stay in local
 * state until a button is pressed, and callbacks receive newly built objects, so the inputs
 * themselves are never changed.
 */
@Composable
private fun PrinterConfigContent(
    dto: PrinterConfigDto,
    formState: TicketTemplateSettings,
    onSave: (PrinterConfigDto, TicketTemplateSettings, PostSaleConfig) -> Unit,
    onFormStateChange: (TicketTemplateSettings) -> Unit,
    onCancel: () -> Unit,
    onDtoChange: (PrinterConfigDto) -> Unit,
    postSaleConfig: PostSaleConfig,
    isSaving: Boolean,
    receiptLogo: ByteArray?,
    logoPosition: LogoPosition,
    logoFileName: String?,
    logoWarning: String?,
    onPickLogo: () -> Unit,
    onClearLogo: () -> Unit,
    onLogoPositionChange: (LogoPosition) -> Unit,
    discoveredPrinters: List<DiscoveredPrinter>?,
    showHeader: Boolean,
    onPrinterTypeChange: (PrinterType) -> Unit,
    showAsDialog: Boolean,
    isCompact: Boolean,
) {
    // Each state group is keyed on its own input. A new dto resets only these six fields and
    // drops their unsaved edits, while the other groups keep theirs.
    val enabled = remember(dto) { mutableStateOf(dto.enabled) }
    val selectedType = remember(dto) { mutableStateOf(dto.type) }
    val host = remember(dto) { mutableStateOf(dto.address) }
    val paper = remember(dto) { mutableStateOf(dto.paperWidth) }
    val openDrawerOnSale = remember(dto) { mutableStateOf(dto.openDrawerOnSale) }
    val drawerPin = remember(dto) { mutableStateOf(dto.drawerPin) }

    val businessName = remember(formState) { mutableStateOf(formState.businessName) }
    val branchName = remember(formState) { mutableStateOf(formState.branchName) }
    val address = remember(formState) { mutableStateOf(formState.address) }
    val footer = remember(formState) { mutableStateOf(formState.footerMessage) }
    val showSku = remember(formState) { mutableStateOf(formState.showSku) }

    val mode = remember(postSaleConfig) { mutableStateOf(postSaleConfig.mode) }
    val offerPrint = remember(postSaleConfig) { mutableStateOf(postSaleConfig.offerPrint) }
    val offerDrawer = remember(postSaleConfig) { mutableStateOf(postSaleConfig.offerDrawer) }
    val offerEmail = remember(postSaleConfig) { mutableStateOf(postSaleConfig.offerEmail) }
    val offerWhatsApp = remember(postSaleConfig) { mutableStateOf(postSaleConfig.offerWhatsApp) }
    // This flag has no key, so it survives new inputs and is cleared only by the dialog's
    // callback.
    var empty by remember { mutableStateOf(false) }
    var showGuide by remember { mutableStateOf(false) }
    // An enabled printer needs an address (USB name or IP:puerto); save and test are refused
    // without one.
    val missingAddress = enabled.value && host.value.isBlank()

    // A finished search that found no printers opens the setup dialog
    LaunchedEffect(discoveredPrinters) {
        // A null list means no search has run or one is running, so only a finished empty result
        // counts. The effect reruns only when the list changes, so a dismissed dialog does not
        // reopen for the same result.
        if (discoveredPrinters != null && discoveredPrinters.isEmpty()) {
            empty = true
        }
    }

    if (empty || showGuide) {
        PrinterSetup(
            type = selectedType.value,
            onClose = { empty = false; showGuide = false }
        )
    }

    Card(
        modifier = if (isCompact) Modifier.fillMaxSize() else Modifier.fillMaxWidth(0.5f).fillMaxHeight(0.9f),
        elevation = CardDefaults.cardElevation(defaultElevation = 16.dp)
    ) {
        // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
        // with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(all = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "Configuración de impresora",
                style = MaterialTheme.typography.titleLarge
            )

            ToggleRow("Imprimir tickets", enabled.value) { setFlagB(enabled, it) }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                BottomButton("USB", selectedType.value == PrinterType.USB) { selectUsbPrinter(selectedType) }
                BottomButton("Ethernet (red)", selectedType.value == PrinterType.ETHERNET) { selectEthernetPrinter(selectedType) }
            }
            PrinterTypeField(selectedType)
            PosTextField(
                host.value,
                { setPrinterName(host, it) },
                Modifier.fillMaxWidth(),
                label = if (selectedType.value == PrinterType.USB) "Impresora" else "IP:puerto",
                isError = missingAddress,
                supportingText = if (missingAddress) {
                    { Text("Escribe la dirección de la impresora") }
                } else null,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PosButton(
                    text = if (selectedType.value == PrinterType.USB) "Buscar impresoras" else "Buscar en la red",
                    onClick = { invokeWithPrinterType(onPrinterTypeChange, selectedType) },
                    style = ButtonStyle.Secondary
                )
                PosButton(text = "Guía de conexión", onClick = { showGuide = true }, style = ButtonStyle.Ghost)
            }
            // Thermal printers are listed first; picking one copies its type and address.
            discoveredPrinters?.sortedWith(PrinterTypeComparator<DiscoveredPrinter>())?.forEach { printer ->
                PrinterRow(printer, host.value == printer.address) { applyPrinterNames(printer, selectedType, host) }
            }

            Text("Papel", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                BottomButton("58 mm", paper.value == PaperWidth.MM_58) { selectPaper58(paper) }
                BottomButton("80 mm", paper.value == PaperWidth.MM_80) { selectPaper80(paper) }
            }

            Text("Cajón de dinero", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            ToggleRow("Abrir el cajón al cobrar", openDrawerOnSale.value) { setFlagC(openDrawerOnSale, it) }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                BottomButton("Pin 2", drawerPin.value == 2) { setCopiesTwo(drawerPin) }
                BottomButton("Pin 5", drawerPin.value == 5) { setCopiesFive(drawerPin) }
                // Opens the drawer with the unsaved edits, so the pin can be tried before saving.
                PosButton(
                    text = "Probar cajón",
                    onClick = { invokeWithConfigDto(onDtoChange, enabled, selectedType, host, paper, openDrawerOnSale, drawerPin) },
                    style = ButtonStyle.Secondary,
                    enabled = !missingAddress
                )
            }

            Text("Texto del ticket", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            PosTextField(businessName.value, { setHostB(businessName, it) }, Modifier.fillMaxWidth(), label = "Nombre del negocio")
            PosTextField(branchName.value, { setHostC(branchName, it) }, Modifier.fillMaxWidth(), label = "Sucursal")
            PosTextField(address.value, { setHostD(address, it) }, Modifier.fillMaxWidth(), label = "Dirección")
            PosTextField(footer.value, { setHostE(footer, it) }, Modifier.fillMaxWidth(), label = "Mensaje al pie")
            ToggleRow("Mostrar SKU", showSku.value) { setFlagD(showSku, it) }

            renderLogoSection(receiptLogo, logoPosition, logoWarning, onPickLogo, onClearLogo, onLogoPositionChange)

            Text("Después de cobrar", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                BottomButton("Imprimir automáticamente", mode.value == PostSaleMode.AUTO_PRINT) { selectAutoPrint(mode) }
                BottomButton("Mostrar opciones", mode.value == PostSaleMode.DIALOG) { selectDialogMode(mode) }
            }
            ToggleRow("Ofrecer imprimir", offerPrint.value) { setFlagE(offerPrint, it) }
            ToggleRow("Ofrecer abrir cajón", offerDrawer.value) { setFlagF(offerDrawer, it) }
            ToggleRow("Ofrecer envío por correo", offerEmail.value) { setFlagG(offerEmail, it) }
            ToggleRow("Ofrecer envío por WhatsApp", offerWhatsApp.value) { setFlagH(offerWhatsApp, it) }

            // Prints a sample ticket with the unsaved ticket text on the saved printer. The
            // button is disabled while the printer is off.
            Button(
                onClick = { invokeWithNetworkOptions(onFormStateChange, businessName, branchName, address, footer, showSku) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ),
                shape = RoundedCornerShape(8.dp),
                enabled = (enabled.value && !missingAddress)
            ) {
                Text(
                    text = "Prueba de impresión",
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // A config with the printer switched off can still be saved; an enabled one needs an
            // address.
            Button(
                onClick = {
                    invokeWithAllConfigs(
                        onSave, enabled, selectedType, host, paper, openDrawerOnSale, drawerPin,
                        businessName, branchName, address, footer, showSku,
                        mode, offerPrint, offerDrawer, offerEmail, offerWhatsApp,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ),
                shape = RoundedCornerShape(8.dp),
                enabled = !missingAddress && !isSaving
            ) {
                Text(
                    text = "Guardar configuración",
                    style = MaterialTheme.typography.labelLarge
                )
            }
            PosButton(text = "Cancelar", onClick = onCancel, modifier = Modifier.fillMaxWidth(), style = ButtonStyle.Ghost)
        }
    }
}

// Ticket logo section: preview, pick and remove buttons, and the left, center and right position choices.
@Composable
private fun renderLogoSection(
    existingLogo: ByteArray?,
    logoPosition: LogoPosition,
    imageHint: String?,
    onPickImage: () -> Unit,
    onRemoveImage: () -> Unit,
    onPositionChange: (LogoPosition) -> Unit
) {
    Text(
        text = "Logo del ticket",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall
    )

    // Keyed on the array reference, since ByteArray equality is identity. A new array with the
    // same bytes decodes again, and changing bytes in place keeps the old preview.
    val existingImage = remember(existingLogo) {
        // existingImage is null whenever existingLogo is null, which shows the "Sin logo"
        // placeholder below.
        existingLogo?.decodeTicketImage()
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 120x60 frame keeps the row the same size with or without a logo.
        Box(
            modifier = Modifier
                .size(width = 120.dp, height = 60.dp)
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                    MaterialTheme.shapes.small
                ),
            contentAlignment = Alignment.Center
        ) {
            if (existingImage != null) {
                Image(
                    bitmap = existingImage,
                    contentDescription = "Vista previa del logo",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp)
                )
            } else {
                Text(
                    text = "Sin logo",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            PosButton(
                text = "Seleccionar imagen",
                onClick = onPickImage,
                style = ButtonStyle.Secondary
            )
            // Checked on the raw bytes, not on the decoded preview, so removal depends only on
            // whether logo data is present.
            if (existingLogo != null) {
                PosButton(
                    text = "Quitar logo",
                    onClick = onRemoveImage,
                    style = ButtonStyle.Secondary
                )
            }
        }
    }

    Text(
        text = "Recomendado: PNG B/N o de alto contraste, ancho <= 576 px (80mm) / 384 px (58mm), alto <= 200 px. Se imprime en blanco y negro.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )

    // A null hint shows no error line.
    if (imageHint != null) {
        Text(
            text = imageHint,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }

    Text(
        text = "Posición:",
        style = MaterialTheme.typography.bodyMedium
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Clicks only report the choice through onPositionChange. The highlight follows
        // logoPosition, so it moves only when the caller passes a new value.
        BottomButton(
            label = "Izquierda",
            enabled = logoPosition == LogoPosition.LEFT,
            onClick = { onPositionChange(LogoPosition.LEFT) }
        )

        BottomButton(
            label = "Centro",
            enabled = logoPosition == LogoPosition.CENTER,
            onClick = { onPositionChange(LogoPosition.CENTER) }
        )

        BottomButton(
            label = "Derecha",
            enabled = logoPosition == LogoPosition.RIGHT,
            onClick = { onPositionChange(LogoPosition.RIGHT) }
        )
    }
}

/* This leaf helper stores a provided Boolean flag in its state slot. */
private fun setFlagB(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/* This leaf helper selects the USB printer type in its state slot. */
private fun selectUsbPrinter(state: MutableState<PrinterType>) {
    state.writePrinterType(PrinterType.USB)
}

/* This leaf helper selects the Ethernet printer type in its state slot. */
private fun selectEthernetPrinter(state: MutableState<PrinterType>) {
    state.writePrinterType(PrinterType.ETHERNET)
}

/* This leaf helper stores a printer name in its state slot. */
private fun setPrinterName(state: MutableState<String>, name: String) {
    state.writePrinterName(name)
}

/* This leaf helper forwards the currently selected printer type to a callback. */
private fun invokeWithPrinterType(function: (PrinterType) -> Unit, state: MutableState<PrinterType>) {
    // The state is read when this runs, not when the lambda was built, so the callback always
    // receives the latest selection.
    function(state.readPrinterType())
}

/* This leaf helper copies a discovered printer's type and address into separate state slots. */
private fun applyPrinterNames(printer: DiscoveredPrinter, typeState: MutableState<PrinterType>, addressState: MutableState<String>) {
    // The type is written before the address. Both writes always happen together, so type and
    // address never come from different printers.
    typeState.writePrinterType(printer.type)
    // The discovered printer's address is stored in the printer-name slot, which later becomes the
    // DTO's printer name.
    addressState.writePrinterName(printer.address)
}

/* This leaf helper selects the 58 mm paper width in its state slot. */
private fun selectPaper58(state: MutableState<PaperWidth>) {
    // Only the two PaperWidth values used here can be picked through these helpers.
    state.writePaperWidth(PaperWidth.MM_58)
}

/* This leaf helper selects the 80 mm paper width in its state slot. */
private fun selectPaper80(state: MutableState<PaperWidth>) {
    state.writePaperWidth(PaperWidth.MM_80)
}

/* This sets a printer behavior toggle flag. */
private fun setFlagC(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/* This sets the printer copies count to two. */
private fun setCopiesTwo(state: MutableState<Int>) {
    // This is a fixed preset that replaces any earlier copies count.
    state.writeCopies(2)
}

/* This sets the printer copies count to five. */
private fun setCopiesFive(state: MutableState<Int>) {
    // This is a fixed preset that replaces any earlier copies count.
    state.writeCopies(5)
}

/* This updates the text value of a ticket settings field. */
private fun setHostB(state: MutableState<String>, host: String) {
    state.value = host
}

/* This updates the text value of a ticket settings field. */
private fun setHostC(state: MutableState<String>, host: String) {
    state.value = host
}

/* This updates the text value of a ticket settings field. */
private fun setHostD(state: MutableState<String>, host: String) {
    state.value = host
}

/* This updates the text value of a ticket settings field. */
private fun setHostE(state: MutableState<String>, host: String) {
    state.value = host
}

/* This sets a Boolean toggle flag. */
private fun setFlagD(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/* This selects the auto-print post-sale mode for printed tickets. */
private fun selectAutoPrint(state: MutableState<PostSaleMode>) {
    // Writing the mode replaces any earlier choice. AUTO_PRINT and DIALOG exclude each other
    // within this one slot.
    state.writePostSaleMode(PostSaleMode.AUTO_PRINT)
}

/* This selects the dialog post-sale mode for printed tickets. */
private fun selectDialogMode(state: MutableState<PostSaleMode>) {
    state.writePostSaleMode(PostSaleMode.DIALOG)
}

/* This sets a Boolean toggle flag. */
private fun setFlagE(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/* This sets a Boolean toggle flag. */
private fun setFlagF(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/* This sets a Boolean toggle flag. */
private fun setFlagG(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/* This sets a Boolean toggle flag. */
private fun setFlagH(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/* This leaf helper builds ticket template settings from five Compose state slots and passes them to a callback. */
private fun invokeWithNetworkOptions(function: (TicketTemplateSettings) -> Unit, host: MutableState<String>, port: MutableState<String>, secondaryName: MutableState<String>, address: MutableState<String>, enabled: MutableState<Boolean>) {
    // Arguments are positional in TicketTemplateSettings' order. The four String states can be
    // swapped unnoticed.
    function(TicketTemplateSettings(host.readHost(), port.readPort(), secondaryName.readSecondaryName(), address.readAddress(), enabled.readTemplateFlag()))
}

/* This leaf helper builds a printer configuration from six Compose state slots and passes it to a callback. */
private fun invokeWithConfigDto(function: (PrinterConfigDto) -> Unit, enabled: MutableState<Boolean>, printerType: MutableState<PrinterType>, printerName: MutableState<String>, paperWidth: MutableState<PaperWidth>, flagP: MutableState<Boolean>, copies: MutableState<Int>) {
    // Arguments are positional and must match PrinterConfigDto's parameter order. The enabled and
    // flagP Booleans can be swapped without a compile error.
    function(PrinterConfigDto(enabled.readEnabled(), printerType.readPrinterType(), printerName.readPrinterName(), paperWidth.readPaperWidth(), flagP.readPrinterFlag(), copies.readCopies()))
}

/* This leaf helper shows the printer-type field help text for the selected type. */
@Composable
private fun PrinterTypeField(state: MutableState<PrinterType>) {
    // Reading the state during composition makes this field recompose whenever the selected type
    // changes, so the hint follows the selection.
    val type = state.readPrinterType()
    // This when is used as a value and has no else branch, so it covers every PrinterType. Adding
    // a type stops compilation here until that type gets its own hint.
    val hint = when (type) {
        PrinterType.USB -> "Nombre de la impresora instalada (usa Buscar impresoras)"
        PrinterType.ETHERNET -> "Ej: 192.168.1.100:9100"
    }
    Text(hint, style = MaterialTheme.typography.bodySmall)
}

/* This leaf helper forwards all 16 printer setup state slots to the save callback as typed DTOs. */
@Suppress("LongParameterList")
private fun invokeWithAllConfigs(
    function: (PrinterConfigDto, TicketTemplateSettings, PostSaleConfig) -> Unit,
    enabled: MutableState<Boolean>, printerType: MutableState<PrinterType>, printerName: MutableState<String>, paperWidth: MutableState<PaperWidth>, printerFlag: MutableState<Boolean>, copies: MutableState<Int>,
    host: MutableState<String>, port: MutableState<String>, secondaryName: MutableState<String>, address: MutableState<String>, templateFlag: MutableState<Boolean>,
    postSaleMode: MutableState<PostSaleMode>, firstPostSaleFlag: MutableState<Boolean>, secondPostSaleFlag: MutableState<Boolean>, thirdPostSaleFlag: MutableState<Boolean>, fourthPostSaleFlag: MutableState<Boolean>,
) {
    // Every argument is positional, so each state must stay in its constructor's order. Host,
    // port, secondaryName and address are all Strings, so swapping two of them still compiles but
    // saves the values in the wrong fields.
    function(
        PrinterConfigDto(enabled.readEnabled(), printerType.readPrinterType(), printerName.readPrinterName(), paperWidth.readPaperWidth(), printerFlag.readPrinterFlag(), copies.readCopies()),
        TicketTemplateSettings(host.readHost(), port.readPort(), secondaryName.readSecondaryName(), address.readAddress(), templateFlag.readTemplateFlag()),
        PostSaleConfig(postSaleMode.readPostSaleMode(), firstPostSaleFlag.readFirstPostSaleFlag(), secondPostSaleFlag.readSecondPostSaleFlag(), thirdPostSaleFlag.readThirdPostSaleFlag(), fourthPostSaleFlag.readFourthPostSaleFlag()),
    )
}

/**
 * Each reader returns the slot's current value. When called during composition, it also subscribes
 * the caller to later writes.
 */
private fun MutableState<Boolean>.readEnabled(): Boolean {
    return value
}

private fun MutableState<PrinterType>.readPrinterType(): PrinterType {
    return value
}

/**
 * Writing a new value notifies every composition that read this slot, so those readers recompose.
 */
private fun MutableState<PrinterType>.writePrinterType(type: PrinterType) {
    value = type
}

private fun MutableState<String>.readPrinterName(): String {
    return value
}

private fun MutableState<String>.writePrinterName(name: String) {
    value = name
}

private fun MutableState<PaperWidth>.readPaperWidth(): PaperWidth {
    return value
}

private fun MutableState<PaperWidth>.writePaperWidth(width: PaperWidth) {
    value = width
}

private fun MutableState<Boolean>.readPrinterFlag(): Boolean {
    return value
}

private fun MutableState<Int>.readCopies(): Int {
    return value
}

private fun MutableState<Int>.writeCopies(copies: Int) {
    value = copies
}

private fun MutableState<String>.readHost(): String {
    return value
}

private fun MutableState<String>.readPort(): String {
    return value
}

private fun MutableState<String>.readSecondaryName(): String {
    return value
}

private fun MutableState<String>.readAddress(): String {
    return value
}

private fun MutableState<Boolean>.readTemplateFlag(): Boolean {
    return value
}

private fun MutableState<PostSaleMode>.readPostSaleMode(): PostSaleMode {
    return value
}

private fun MutableState<PostSaleMode>.writePostSaleMode(mode: PostSaleMode) {
    value = mode
}

private fun MutableState<Boolean>.readFirstPostSaleFlag(): Boolean {
    return value
}

private fun MutableState<Boolean>.readSecondPostSaleFlag(): Boolean {
    return value
}

private fun MutableState<Boolean>.readThirdPostSaleFlag(): Boolean {
    return value
}

private fun MutableState<Boolean>.readFourthPostSaleFlag(): Boolean {
    return value
}
