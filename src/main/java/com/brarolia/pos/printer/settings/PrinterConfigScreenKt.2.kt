package com.brarolia.pos.printer.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.shared.api.dto.LogoPosition
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.PrinterType
import com.brarolia.pos.printing.DiscoveredPrinter
import com.brarolia.pos.postsale.PostSaleConfig

/**
 * Edit form for a printer config, receipt settings and post-sale config. Edits stay in local state
 * until a button is pressed, and callbacks receive newly built objects, so the inputs themselves
 * are never changed.
 */
@Composable
private fun PrinterConfigContent(
    initialDto: PrinterConfigDto,
    initialSettings: ReceiptSettings,
    onSave: (PrinterConfigDto, ReceiptSettings, PostSaleConfig) -> Unit,
    onSaveSettings: (ReceiptSettings) -> Unit,
    onClose: () -> Unit,
    onTestPrint: (PrinterConfigDto) -> Unit = {},
    initialPostSale: PostSaleConfig = PostSaleConfig(),
    showAutoBadge: Boolean = false,
    logoBytes: ByteArray? = null,
    logoPosition: LogoPosition = LogoPosition.CENTER,
    printerName: String? = null,
    onStopDiscovery: () -> Unit = {},
    onClearDiscovery: () -> Unit = {},
    onLogoPositionChange: (LogoPosition) -> Unit = {},
    discoveredPrinters: List<DiscoveredPrinter>? = null,
    isSearching: Boolean = false,
    onStartDiscovery: (PrinterType) -> Unit = {},
    modifier: Modifier = Modifier.fillMaxWidth(0.5f).fillMaxHeight(0.9f),
    showSearchPanelByDefault: Boolean = true
) {
    // Each state group is keyed on its own input. A new initialDto resets only these six fields
    // and drops their unsaved edits, while the other groups keep theirs.
    var enabled by remember(initialDto) { mutableStateOf(initialDto.enabled) }
    var selectedType by remember(initialDto) { mutableStateOf(initialDto.type) }
    var host by remember(initialDto) { mutableStateOf(initialDto.address) }
    var paper by remember(initialDto) { mutableStateOf(initialDto.paperWidth) }
    var openDrawerOnSale by remember(initialDto) { mutableStateOf(initialDto.openDrawerOnSale) }
    var drawerPin by remember(initialDto) { mutableStateOf(initialDto.drawerPin) }

    var layout by remember(initialSettings) { mutableStateOf(initialSettings.layout) }
    var gap by remember(initialSettings) { mutableStateOf(initialSettings.gap) }
    var categoryHeader by remember(initialSettings) { mutableStateOf(initialSettings.categoryHeader) }
    var sort by remember(initialSettings) { mutableStateOf(initialSettings.sort) }
    var incEmail by remember(initialSettings) { mutableStateOf(initialSettings.incEmail) }

    var width by remember(initialPostSale) { mutableStateOf(initialPostSale.width) }
    var logo by remember(initialPostSale) { mutableStateOf(initialPostSale.logo) }
    var header by remember(initialPostSale) { mutableStateOf(initialPostSale.header) }
    var footer by remember(initialPostSale) { mutableStateOf(initialPostSale.footer) }
    var initials by remember(initialPostSale) { mutableStateOf(initialPostSale.initials) }
    // This flag has no key, so it survives new inputs and is cleared only by the dialog's
    // callback.
    var empty by remember { mutableStateOf(false) }

    // A finished search that found no printers opens the setup dialog
    LaunchedEffect(discoveredPrinters, isSearching) {
        // A null list means no search has run, and an empty list during a search is not final, so
        // only a finished empty result counts. The effect reruns only when either key changes, so
        // a dismissed dialog does not reopen for the same result.
        if (!isSearching && discoveredPrinters != null && discoveredPrinters.isEmpty()) {
            empty = true
        }
    }

    if (empty) {
        PrinterSetupUpdate(
            validatePrinterType = selectedType,
            localizePrinterName = { empty = false }
        )
    }

    Card(
        modifier = modifier,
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

            Checkbox(
                checked = enabled,
                onCheckedChange = { enabled = it }
            )

            // Sends the unsaved edits without saving them, and fields not edited here come from
            // initialDto through copy. The button is disabled while the checkbox is unchecked.
            Button(
                onClick = {
                    onTestPrint(
                        initialDto.copy(
                            enabled = enabled,
                            type = selectedType,
                            address = host,
                            paperWidth = paper,
                            openDrawerOnSale = openDrawerOnSale,
                            drawerPin = drawerPin
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ),
                shape = RoundedCornerShape(8.dp),
                enabled = (enabled)
            ) {
                Text(
                    text = "Prueba de impresión",
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // This button is always enabled, so a config with the printer switched off can still
            // be saved. ReceiptSettings and PostSaleConfig are built from positional arguments, so
            // their order must follow each constructor's parameter order.
            Button(
                onClick = {
                    onSave(
                        initialDto.copy(
                            enabled = enabled,
                            type = selectedType,
                            address = host,
                            paperWidth = paper,
                            openDrawerOnSale = openDrawerOnSale,
                            drawerPin = drawerPin
                        ),
                        ReceiptSettings(
                            layout,
                            gap,
                            categoryHeader,
                            sort,
                            incEmail
                        ),
                        PostSaleConfig(
                            width,
                            logo,
                            header,
                            footer,
                            initials
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text(
                    text = "Guardar configuración",
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}
