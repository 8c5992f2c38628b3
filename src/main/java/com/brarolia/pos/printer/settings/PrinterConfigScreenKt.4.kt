package com.brarolia.pos.printer.settings

import androidx.compose.b.d.az
import androidx.compose.material3.bT
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.brarolia.pos.shared.api.dto.LogoPosition
import com.brarolia.pos.shared.api.dto.PaperWidth
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.PrinterType
import com.brarolia.pos.postsale.PostSaleConfig
import com.brarolia.pos.postsale.PostSaleMode
import com.brarolia.pos.printing.DiscoveredPrinter

private fun validateConfig(dto: PrinterConfigDto) {
}

private fun idleAction() { /* no-op */ }

private fun noOpAction() {}

private fun validateLogoPosition(position: LogoPosition) {
}

private fun validatePrinterType(type: PrinterType) {
}

@Composable
@Suppress("LongParameterList", "LongMethod")
private fun PrinterConfigScreen(
    dto: PrinterConfigDto,
    settings: TicketTemplateSettings,
    onSave: (PrinterConfigDto, TicketTemplateSettings, PostSaleConfig) -> Unit,
    onDtoChange: (PrinterConfigDto) -> Unit,
    onCancel: () -> Unit,
    onAlignment: (Int) -> Unit,
    postSale: PostSaleConfig,
    showLogo: Boolean,
    logoBytes: ByteArray?,
    logoPosition: LogoPosition,
    logoName: String,
    onPickLogo: () -> Unit,
    onRemoveLogo: () -> Unit,
    onPrinterSelected: (PrinterType) -> Unit,
    printers: List<DiscoveredPrinter>,
    showEmpty: Boolean,
    onTest: (Int) -> Unit,
    compact: Boolean,
) {
    // Every value and callback is passed through unchanged. This wrapper only decides the
    // modifier.
    PrinterConfigContent(
        dto = dto, settings = settings, postSale = postSale, showLogo = showLogo,
        logoBytes = logoBytes, logoPosition = logoPosition, logoName = logoName,
        printers = printers, showEmpty = showEmpty, onSave = onSave, onDtoChange = onDtoChange,
        onCancel = onCancel, onAlignment = onAlignment, onPickLogo = onPickLogo,
        onRemoveLogo = onRemoveLogo, onPrinterSelected = onPrinterSelected, onTest = onTest,
        modifier = if (compact) az.c(Modifier) else az.h(az.g(Modifier, 0.5f), 0.9f),
    )
}

private fun checkConfigDto(dto: PrinterConfigDto) {
}

private fun emptyPreview() {
}

private fun emptyPreviewAlt() {
}

private fun checkLogoPosition(position: LogoPosition) {
}

private fun checkPrinterType(type: PrinterType) {
}

/* This leaf helper writes false to a Boolean flag in its Compose state slot. */
private fun disableOption(state: MutableState<Boolean>) {
    state.writeFlag(false)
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

/* This enables a Boolean option flag. */
private fun enableOptionD(state: MutableState<Boolean>) {
    state.writeFlag(true)
}

/* This enables a Boolean option flag. */
private fun enableOptionE(state: MutableState<Boolean>) {
    state.writeFlag(true)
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
    bT.a(hint)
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

/**
 * This is the shared writer behind the enable and disable helpers. Writing the value the slot
 * already holds changes nothing that readers can see.
 */
private fun MutableState<Boolean>.writeFlag(flag: Boolean) {
    value = flag
}
