/*
 * Shows the stock alerts for the signed-in tenant. StockAlertsScreen reads the tenant from the
 * login state, asks StockAlertViewModel to load alerts for it, and draws the state it receives.
 * AlertsPanel picks a layout from the window size: AlertsCard puts each group in a DataTable built
 * by stockTableColumns, and AlertsPanelInline draws one card per product with StockLevelRow. Both
 * layouts show the alert count, a selector for the sell-without-stock policy that sends the chosen
 * value to savePolicy, and then a loading placeholder, an empty message or the alert groups in a
 * fixed order. AlertLevel supplies each group's texts, icon and colours, and every row tap and
 * configure button calls the single onConfigureClick callback.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.RemoveShoppingCart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.SegmentedControl as ChipGroup
import com.brarolia.pos.core.ui.components.ColumnSpec
import com.brarolia.pos.core.ui.components.ChoiceGroup as DataTable
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.EnaroSegmentOption as SegmentOption
import com.brarolia.pos.core.ui.components.SkeletonTable
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.ui.components.EnaroColumn as TableColumn
import com.brarolia.pos.core.ui.components.shimmerBrush
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatQuantity
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowLayout
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.inventory2.StockAlertViewModel
import com.brarolia.pos.shared.api.dto.StockLevelDto
import org.koin.compose.koinInject

/**
 * Both view models default to Koin injection, so a caller normally passes only onBackClick, while
 * a preview or test can hand in its own instances.
 */
@Composable
fun StockAlertsScreen(
    onBackClick: () -> Unit,
    viewModel: StockAlertViewModel = koinInject(),
    loginViewModel: LoginViewModel = koinInject(),
) {
    val authState by loginViewModel.stateFlow.collectAsState()
    // Any auth state other than AuthState.Authenticated makes authed null, so tenantId falls back
    // to an empty string and the business name below also becomes empty.
    val authed = authState as? AuthState.Authenticated
    val tenantId = authed?.tenantId ?: ""
    val state by viewModel.state.collectAsState()

    // The effect is keyed on tenantId, so it runs again whenever the tenant changes, for example
    // when tenantId goes from "" to a real id after login. The blank check stops a load with the
    // empty fallback id.
    LaunchedEffect(tenantId) {
        if (tenantId.isNotBlank()) {
            viewModel.loadAlerts(tenantId)
        }
    }

    // onConfigureClick is wired to onBackClick. The configure buttons and every row tap therefore
    // leave this screen through the back callback rather than opening anything here.
    AlertsPanel(
        state = state,
        tenantId = tenantId,
        businessName = authed?.businessName ?: "",
        onPolicyChange = { viewModel.savePolicy(it) },
        onConfigureClick = onBackClick,
    )
}

@Composable
private fun AlertsPanel(
    state: StockAlertViewModel.State,
    tenantId: String,
    businessName: String = "",
    onPolicyChange: (String) -> Unit,
    onConfigureClick: () -> Unit,
) {
    // Only an expanded window gets the table layout. Any other width falls through to the inline
    // card layout.
    val expanded = LocalWindowLayout.current.isExpanded
    if (expanded) {
        AlertsCard(state, businessName, onPolicyChange, onConfigureClick)
    } else {
        AlertsPanelInline(state, businessName, onPolicyChange, onConfigureClick)
    }
}

@Composable
private fun AlertsCard(
    state: StockAlertViewModel.State,
    businessName: String,
    onPolicyChange: (String) -> Unit,
    onConfigureClick: () -> Unit,
) {
    // The outer Box only fills the space. Scrolling happens on the inner Column, so the whole
    // card, including the policy selector and the bottom button, scrolls as one block.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text("Alertas de stock", color = EnaroPalette.Carbon, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (businessName.isNotBlank()) {
                Text(businessName, color = EnaroPalette.Steel, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            // A count of 0 gives "Sin alertas activas" in the success colour. Any other count,
            // such as 5, gives "5 productos requieren atención" in the danger colour, because the
            // same zero test picks the colour.
            val countText =
                if (state.alertCount == 0) "Sin alertas activas" else "${state.alertCount} productos requieren atención"
            Text(
                countText,
                color = if (state.alertCount == 0) EnaroPalette.Success else EnaroPalette.Danger,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(16.dp))
            PolicyCard(state.policy, onPolicyChange)
            Spacer(Modifier.height(16.dp))
            // The order of the branches matters. While isLoading is true the skeleton shows
            // whatever alertCount holds, and the empty message appears only once loading is over
            // and the count is 0.
            when {
                state.isLoading -> StockTableHeader()
                state.alertCount == 0 -> EmptyInventoryMessage()
                else -> {
                    // The state lists map to levels as follows: critical → CRITICAL, high →
                    // EXHAUSTED, medium → LOW. A section with an empty list draws nothing, so only
                    // non-empty groups appear, always in this order.
                    StockGroupSection(AlertLevel.CRITICAL, state.critical, onConfigureClick)
                    StockGroupSection(AlertLevel.EXHAUSTED, state.high, onConfigureClick)
                    StockGroupSection(AlertLevel.LOW, state.medium, onConfigureClick)
                }
            }
            Spacer(Modifier.height(20.dp))
            PosButton("Configurar alertas en inventario", onConfigureClick, style = ButtonStyle.Secondary)
        }
    }
}

@Composable
private fun AlertsPanelInline(
    state: StockAlertViewModel.State,
    businessName: String,
    onPolicyChange: (String) -> Unit,
    onConfigureClick: () -> Unit,
) {
    // isCompact decides where the configure button goes. When not compact it sits in the header
    // row, and when compact it moves to the end of the scrolling list further down.
    val compact = LocalWindowLayout.current.isCompact
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Alertas de stock", color = EnaroPalette.Carbon, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (businessName.isNotBlank()) {
                    Text(businessName, color = EnaroPalette.Steel, fontSize = 12.sp)
                }
            }
            // On compact screens the button moves below the list
            if (!compact) {
                PosButton(
                    "Configurar alertas",
                    onConfigureClick,
                    style = ButtonStyle.Secondary,
                    leadingIcon = { Icon(Icons.Filled.Settings, contentDescription = null, modifier = Modifier.size(16.dp)) },
                )
            }
        }
        // This is the same zero-or-count text as the card layout, but the colours are the
        // SuccessText and DangerText variants and the weight is bold.
        val countText =
            if (state.alertCount == 0) "Sin alertas activas" else "${state.alertCount} productos requieren atención"
        Text(
            countText,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 11.dp),
            color = if (state.alertCount == 0) EnaroPalette.SuccessText else EnaroPalette.DangerText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "Política de venta sin stock",
            Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 8.dp),
            color = EnaroPalette.Steel,
            fontSize = 13.sp
        )
        // The option values WARN, BLOCK and NONE are the same strings PolicyCard uses. The
        // selector marks the option equal to state.policy, and onSelect passes the chosen value
        // string straight to onPolicyChange.
        ChipGroup(
            options = listOf(
                SegmentOption("WARN", "Advertir"),
                SegmentOption("BLOCK", "Bloquear"),
                SegmentOption("NONE", "Sin validación"),
            ),
            selected = state.policy,
            onSelect = onPolicyChange,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives this column whatever height is left after the header, count and
        // selector. Only the alert list scrolls, and the title and policy selector stay in place.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            when {
                state.isLoading -> LoadingPlaceholder()
                state.alertCount == 0 -> EmptyInventoryMessage()
                else -> {
                    StockStatusSection(AlertLevel.CRITICAL, state.critical, onConfigureClick)
                    StockStatusSection(AlertLevel.EXHAUSTED, state.high, onConfigureClick)
                    StockStatusSection(AlertLevel.LOW, state.medium, onConfigureClick)
                }
            }
            // On compact screens the button sits inside the scrolling column after the groups, so
            // it only comes into view once the user scrolls past the last row.
            if (compact) {
                HorizontalDivider(
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = EnaroPalette.Border
                )
                Box(Modifier.padding(16.dp)) {
                    PosButton(
                        "Configurar alertas en inventario",
                        onConfigureClick,
                        Modifier.fillMaxWidth(),
                        style = ButtonStyle.Secondary
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun StockStatusSection(
    level: AlertLevel,
    list: List<StockLevelDto>,
    onConfigureClick: () -> Unit,
) {
    // Returning early leaves out the heading too, so a group with no products takes up no space at
    // all.
    if (list.isEmpty()) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative and has no content description, because the label text next to it
        // names the group.
        Icon(level.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = level.color)
        Text(
            "${level.label} (${list.size})",
            color = EnaroPalette.Carbon,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
    // Every row gets the same onConfigureClick, so the row tap does not depend on which product
    // was tapped.
    list.forEach { StockLevelRow(it, level, onConfigureClick) }
}

/**
 * Compact windows stack the name and chip above two equal-width figure boxes. Wider windows put
 * everything on one line with fixed 150dp figure columns and a 112dp chip slot, so the columns
 * line up from row to row.
 */
@Composable
private fun StockLevelRow(dto: StockLevelDto, level: AlertLevel, onClick: () -> Unit) {
    val compact = LocalWindowLayout.current.isCompact
    // The modifier order sets the look. The first padding is the outer margin, clip and background
    // shape the card, border draws its outline, clickable keeps the tap ripple inside the rounded
    // shape, and the last padding is the inner spacing.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, EnaroPalette.Border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        if (compact) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                ProductNameAndSku(dto, Modifier.weight(1f))
                StatusChip(level.chipLabel, level.chipColor)
            }
            Spacer(Modifier.height(11.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Label("Stock", formatQuantity(dto.currentStock), level.textColor, Modifier.weight(1f))
                Label(
                    "Mínimo",
                    dto.minimumStock?.let { formatQuantity(it) } ?: "—",
                    EnaroPalette.Carbon,
                    Modifier.weight(1f)
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ProductNameAndSku(dto, Modifier.weight(1f))
                Label("Stock", formatQuantity(dto.currentStock), level.textColor, Modifier.width(150.dp))
                Label(
                    "Mínimo",
                    dto.minimumStock?.let { formatQuantity(it) } ?: "—",
                    EnaroPalette.Carbon,
                    Modifier.width(150.dp)
                )
                // The chip is right-aligned in a fixed-width box, so chips with different label
                // lengths still end at the same edge on every row.
                Box(Modifier.width(112.dp), contentAlignment = Alignment.CenterEnd) {
                    StatusChip(level.chipLabel, level.chipColor)
                }
            }
        }
    }
}

@Composable
private fun ProductNameAndSku(dto: StockLevelDto, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(
            dto.productName ?: "—",
            color = EnaroPalette.Carbon,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text("SKU · " + (dto.sku ?: "—"), color = EnaroPalette.Steel, style = EnaroTypography.mono)
    }
}

/**
 * FlowRow needs the opt-in for the experimental layout API. It wraps the three options onto a new
 * line when the card is too narrow to fit them side by side.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PolicyCard(policy: String, onPolicyChange: (String) -> Unit) {
    Column {
        Text(
            "Política de venta sin stock",
            color = EnaroPalette.Steel,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(6.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each option is selected by plain string equality with policy. If policy holds any
            // value other than WARN, BLOCK or NONE, no option is highlighted.
            ValidationOption("Advertir", "WARN", policy, onPolicyChange)
            ValidationOption("Bloquear", "BLOCK", policy, onPolicyChange)
            ValidationOption("Sin validación", "NONE", policy, onPolicyChange)
        }
    }
}

@Composable
private fun ValidationOption(
    label: String,
    value: String,
    selected: String,
    onClick: (String) -> Unit,
) {
    val isSelected = value == selected
    Box(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (isSelected) EnaroPalette.Brand else EnaroPalette.Mist)
            .border(
                1.dp,
                if (isSelected) EnaroPalette.Brand else EnaroPalette.Border,
                RoundedCornerShape(20.dp)
            )
            .clickable { onClick(value) }
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        Text(
            label,
            color = if (isSelected) Color.White else EnaroPalette.Carbon,
            fontSize = 12.sp
        )
    }
}

/**
 * Draws an uppercase caption above a bold numeric value on a light rounded background. Callers set
 * only the value colour and the width.
 */
@Composable
private fun Label(text: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(EnaroPalette.Mist)
            .padding(horizontal = 10.dp, vertical = 7.dp)
    ) {
        Text(text.uppercase(), color = EnaroPalette.Steel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(
            value,
            color = color,
            fontWeight = FontWeight.Bold,
            style = EnaroTypography.numeric.copy(fontSize = 17.sp)
        )
    }
}

@Composable
private fun LoadingPlaceholder() {
    // The same brush object is used by every placeholder block in all three cards.
    val brush = shimmerBrush()
    Column(Modifier.fillMaxWidth()) {
        // Three placeholder cards follow the StockLevelRow layout: a name bar 55% wide, a SKU bar
        // 32% wide, and two equal-width boxes where the stock figures go.
        repeat(3) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, EnaroPalette.Border, RoundedCornerShape(12.dp))
                    .padding(14.dp)
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(0.55f)
                        .height(14.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(brush)
                )
                Spacer(Modifier.height(9.dp))
                Box(
                    Modifier
                        .fillMaxWidth(0.32f)
                        .height(11.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(brush)
                )
                Spacer(Modifier.height(13.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(
                        Modifier
                            .weight(1f)
                            .height(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(brush)
                    )
                    Box(
                        Modifier
                            .weight(1f)
                            .height(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(brush)
                    )
                }
            }
        }
    }
}

/**
 * Shown when loading has finished and alertCount is 0, in both layouts, in place of the groups.
 */
@Composable
private fun EmptyInventoryMessage() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(EnaroPalette.SuccessSoft),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = EnaroPalette.Success
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "Todo el inventario está en orden",
            color = EnaroPalette.Carbon,
            textAlign = TextAlign.Center,
            style = EnaroTypography.title
        )
        Spacer(Modifier.height(6.dp))
        // widthIn caps the text at 280dp, so the centred sentence wraps into short lines on wide
        // screens instead of stretching across.
        Text(
            "Ningún producto está por debajo de su mínimo en esta sucursal.",
            Modifier.widthIn(max = 280.dp),
            textAlign = TextAlign.Center,
            style = EnaroTypography.body.copy(color = EnaroPalette.Steel)
        )
    }
}

/**
 * This is the loading placeholder for the expanded layout. The five headers and weights match
 * stockTableColumns, so the skeleton keeps the same column proportions as the table that replaces
 * it.
 */
@Composable
private fun StockTableHeader() {
    val columns = listOf(
        ColumnSpec("Producto", 2.5f, widthFraction = 0.62f),
        ColumnSpec("SKU", 1.5f, widthFraction = 0.55f),
        ColumnSpec("Stock", 1.0f, alignment = Alignment.End, widthFraction = 0.44f),
        ColumnSpec("Mínimo", 1.0f, alignment = Alignment.End, widthFraction = 0.44f),
        ColumnSpec("Estado", 1.2f, alignment = Alignment.End, isPrimary = true),
    )
    SkeletonTable(columns)
}

/**
 * Columns are built per level because the Stock text colour and the Estado chip come from
 * alertLevel. Every row in a group therefore shares them, and the Estado cell ignores the row it
 * draws.
 */
private fun stockTableColumns(alertLevel: AlertLevel): List<TableColumn<StockLevelDto>> =
    listOf(
        TableColumn(
            header = "Producto",
            weight = 2.5f,
            isPrimary = true,
            content = { dto -> Text(dto.productName ?: "—") }
        ),
        TableColumn(
            header = "SKU",
            weight = 1.5f,
            content = { dto -> Text(dto.sku ?: "—", style = EnaroTypography.mono) }
        ),
        TableColumn(
            header = "Stock",
            weight = 1.0f,
            alignment = Alignment.End,
            content = { dto ->
                Text(
                    formatQuantity(dto.currentStock),
                    color = alertLevel.textColor,
                    fontWeight = FontWeight.Medium,
                    style = EnaroTypography.numeric
                )
            }
        ),
        TableColumn(
            header = "Mínimo",
            weight = 1.0f,
            alignment = Alignment.End,
            content = { dto -> Text(dto.minimumStock?.let { formatQuantity(it) } ?: "—") }
        ),
        TableColumn(
            header = "Estado",
            weight = 1.2f,
            alignment = Alignment.End,
            content = { StatusChip(alertLevel.chipLabel, alertLevel.chipColor) }
        ),
    )

/**
 * Builds a group for the expanded layout: a coloured heading with the count, then the group as a
 * table. An empty list returns before drawing anything.
 */
@Composable
private fun StockGroupSection(
    level: AlertLevel,
    list: List<StockLevelDto>,
    onConfigureClick: () -> Unit
) {
    if (list.isEmpty()) return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(level.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = level.color)
            Text(
                "${level.label} (${list.size})",
                color = level.color,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(6.dp))
        DataTable(
            items = list,
            columns = stockTableColumns(level),
            modifier = Modifier.fillMaxWidth(),
            onRowClick = { onConfigureClick() },
        )
    }
}

/** One alert group: its heading, icon and colour, and the chip and stock-figure colours of its rows. */
private enum class AlertLevel(
    val label: String,
    val chipLabel: String,
    val icon: ImageVector,
    val color: Color,
    val chipColor: StatusTone,
    val textColor: Color,
) {
    /**
     * CRITICAL and EXHAUSTED share the danger colours and the Error tone, and differ only in their
     * texts and icon. LOW uses the warning set.
     */
    CRITICAL("Stock negativo", "Negativo", Icons.Filled.Error, EnaroPalette.Danger, StatusTone.Error, EnaroPalette.DangerText),
    EXHAUSTED("Agotados", "Agotado", Icons.Filled.RemoveShoppingCart, EnaroPalette.Danger, StatusTone.Error, EnaroPalette.DangerText),
    LOW("Stock bajo", "Bajo", Icons.Filled.Warning, EnaroPalette.Warning, StatusTone.Warning, EnaroPalette.WarningText),
}
