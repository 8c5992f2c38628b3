/*
 * Renders the stock detail pane for one product: a header, a hero block with stock figures and
 * inventory action buttons, and a movement history grouped by day. StockDetailPanel keeps no state
 * of its own. It draws the StockLevelDto and MovementsState it is given, and reports taps back
 * only through its callbacks, so filtering, paging and permission checks belong to the caller. One
 * severity value, computed once, drives both the stock figure's colour and the status badge.
 * Movements pass through dayKey into day sections, each drawn with DayHeader and MovementItem.
 * MovementTypes supplies both the filter chips and the row labels.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.StockLevelDto
import com.brarolia.pos.core.format.formatDate
import com.brarolia.pos.inventory2.BasketController.MovementsState
import com.brarolia.pos.inventory2.SeverityLevels as StockSeverity
import com.brarolia.pos.shared.api.dto.InventoryMovementDto
import kotlinx.datetime.Clock

// ---------------------------------------------------------------------------
// StockDetailPanel
// ---------------------------------------------------------------------------

/**
 * Panel de detalle de un producto: existencias, acciones de inventario e
 * historial de movimientos agrupado por día.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StockDetailPanel(
    stock: StockLevelDto,
    movementsState: MovementsState,
    returnUnlocked: Boolean,
    writeOffUnlocked: Boolean,
    canReceive: Boolean,
    canAdjust: Boolean,
    canReturn: Boolean,
    canWriteOff: Boolean,
    canSetMinimum: Boolean,
    onReceive: () -> Unit,
    onAdjust: () -> Unit,
    onReturn: () -> Unit,
    onWriteOff: () -> Unit,
    onSetMinimum: () -> Unit,
    onFilterChange: (String?) -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
    onPickLot: (() -> Unit)? = null,
) {
    // Severity is read only as the strings "CRITICAL", "MEDIUM" and "HIGH". Any other value,
    // including null, falls to the healthy branch in both stockColor and StockStatusBadge.
    val severity = StockSeverity.classify(stock.currentStock, stock.minimumStock)
    Column(modifier = modifier.fillMaxSize().background(PosPalette.Surface)) {
        // ── Header ──────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 22.dp),
            verticalAlignment = Alignment.CenterVertically) {
                // A null product name falls back to "(sin nombre)", the same fallback the hero
                // block uses. weight(1f) lets the title take the free width, which pushes the
                // minimum button to the right edge.
                Text(
                    stock.productName ?: "(sin nombre)",
                    modifier = Modifier.weight(1f),
                    color = PosPalette.TextPrimary,
                    style = PosTypography.title.copy(fontWeight = FontWeight.SemiBold))
                // Only canSetMinimum gates this button. The header stays outside the LazyColumn,
                // so it remains fixed while the history scrolls.
                if (canSetMinimum) {
                    PosButton(
                        "Configurar mínimo",
                        onClick = onSetMinimum,
                        style = ButtonStyle.Secondary,
                        leadingIcon = { Icon(Icons.Outlined.Tune, contentDescription = null) })
                }
            }
        HorizontalDivider(color = PosPalette.Divider)

        // Hero, filter chips and history share one LazyColumn, so they scroll as a single list.
        // The stable item keys let rows keep their identity when the filter or paging changes the
        // list.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // This single item holds everything above the history rows, filter chips included, so
            // the chips scroll out of view with the hero.
            item(key = "hero") {
                Column(modifier = Modifier.padding(start = 22.dp, top = 22.dp, end = 22.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier =
                                Modifier.size(56.dp)
                                    .clip(PosShapes.medium)
                                    .background(PosPalette.SurfaceMuted),
                            contentAlignment = Alignment.Center) {
                                Icon(
                                    Icons.Outlined.Inventory2,
                                    contentDescription = null,
                                    modifier = Modifier.size(28.dp),
                                    tint = PosPalette.TextSecondary)
                            }
                        Spacer(Modifier.width(16.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                stock.productName ?: "(sin nombre)",
                                color = PosPalette.TextPrimary,
                                style = PosTypography.headline)
                            // Only the non-null SKU and category are joined. For example, sku
                            // "A12" with a null category shows "A12", and both null shows an empty
                            // line.
                            Text(
                                listOfNotNull(stock.sku, stock.categoryName).joinToString(" · "),
                                color = PosPalette.TextSecondary,
                                style = PosTypography.caption)
                        }
                        StockStatusBadge(severity)
                    }

                    Spacer(Modifier.height(20.dp))

                    // ── Data Grid ───────────────────────────────────────────────────
                    val stockColor = when (severity) {
                        "CRITICAL" -> PosPalette.Danger
                        "MEDIUM", "HIGH" -> PosPalette.Warning
                        else -> PosPalette.TextPrimary
                    }
                    // weight(1f) on each tile splits the row width equally among the three tiles.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        StockInfoRow(
                            "Existencia",
                            formatDecimal(stock.currentStock) + " " + stock.baseUnit,
                            stockColor,
                            Modifier.weight(1f))
                        StockInfoRow(
                            "Stock mínimo",
                            stock.minimumStock?.let { formatDecimal(it) } ?: "—",
                            PosPalette.TextPrimary,
                            Modifier.weight(1f))
                        // The last movement timestamp is first reduced to its day key, then shown
                        // as "Hoy" when it matches today and otherwise as the DD/MM/YYYY key.
                        StockInfoRow(
                            "Último mov.",
                            stock.lastMovementAt?.let { formatDayLabel(dayKey(it)) } ?: "—",
                            PosPalette.TextPrimary,
                            Modifier.weight(1f))
                    }

                    Spacer(Modifier.height(20.dp))

                    // ── Action Buttons ──────────────────────────────────────────────
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Each action button appears only when its permission flag is true.
                            // FlowRow wraps the buttons onto further lines when they do not fit
                            // the width, which is why the ExperimentalLayoutApi opt-in is needed.
                            if (canReceive) {
                                PosButton(
                                    "Registrar entrada",
                                    onClick = onReceive,
                                    style = ButtonStyle.Primary,
                                    leadingIcon = { Icon(Icons.Outlined.Add, contentDescription = null) })
                            }
                            if (canAdjust) {
                                PosButton(
                                    "Ajuste",
                                    onClick = onAdjust,
                                    style = ButtonStyle.Secondary,
                                    leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) })
                            }
                            // The lock is only a trailing icon. onClick is onReturn in both
                            // states, so a tap on a locked button still reaches the caller, which
                            // decides what happens.
                            if (canReturn) {
                                PosButton(
                                    "Devolución",
                                    onClick = onReturn,
                                    style = ButtonStyle.Secondary,
                                    leadingIcon = { Icon(Icons.Outlined.Replay, contentDescription = null) },
                                    trailingIcon =
                                        if (!returnUnlocked) ({ Icon(Icons.Outlined.Lock, contentDescription = null) })
                                        else null)
                            }
                            // Same lock handling as the return button: writeOffUnlocked changes
                            // only the trailing icon, never whether onWriteOff is called.
                            if (canWriteOff) {
                                PosButton(
                                    "Merma",
                                    onClick = onWriteOff,
                                    style = ButtonStyle.Danger,
                                    leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                                    trailingIcon =
                                        if (!writeOffUnlocked) ({ Icon(Icons.Outlined.Lock, contentDescription = null) })
                                        else null)
                            }
                            // The cost lot the product sells from (F7); offered only to who may adjust stock.
                            if (onPickLot != null) {
                                // onPickLot is a function parameter, so after the null check it is
                                // smart-cast to a non-null click handler.
                                PosButton(
                                    "Lote de costo",
                                    onClick = onPickLot,
                                    style = ButtonStyle.Secondary,
                                    leadingIcon = { Icon(Icons.Outlined.Layers, contentDescription = null) })
                            }
                        }

                    Spacer(Modifier.height(22.dp))

                    // ── History Section ─────────────────────────────────────────────
                    Text(
                        "Movimientos",
                        color = PosPalette.TextPrimary,
                        style = PosTypography.body.copy(fontWeight = FontWeight.SemiBold))
                    Spacer(Modifier.height(8.dp))
                    // The selected chip comes from movementsState.typeFilter. A tap only reports
                    // the chosen type, or null for all types, through onFilterChange. This panel
                    // never filters items itself and shows whatever list it receives.
                    MovementTypeFilter(movementsState.typeFilter, onFilterChange)
                    Spacer(Modifier.height(4.dp))
                }
            }

            // With no items, the list shows either the loading text or the empty-filter text. No
            // load-more button appears in this branch, even when total is above zero.
            if (movementsState.items.isEmpty()) {
                item(key = "empty") {
                    Text(
                        if (movementsState.loading) "Cargando..."
                        else "Sin movimientos en el filtro seleccionado.",
                        modifier = Modifier.padding(22.dp),
                        color = PosPalette.TextSecondary,
                        style = PosTypography.body)
                }
            } else {
                // Agrupa los movimientos por día
                val grouped = movementsState.items.groupBy { dayKey(it.createdAt) }
                // groupBy keeps days in the order each day first appears, and records in their
                // original order within a day. Sections therefore follow the order of the incoming
                // items. Same-day records that are apart in the list are merged into the section
                // where that day first appears. Because groupBy keys are unique, each "day-$day"
                // key is unique too.
                grouped.forEach { (day, records) ->
                    item(key = "day-$day") { DayHeader(formatDayLabel(day)) }
                    // Record ids serve as keys across the whole LazyColumn. Compose requires these
                    // keys to be unique, so the same id appearing twice, for example across loaded
                    // pages, makes the list throw.
                    items(records, key = { it.id }) { record -> MovementItem(record) }
                }
                // Example: 50 loaded out of 120 total shows "Cargar más (50/120)". The button
                // disappears once the loaded count reaches total.
                if (movementsState.items.size < movementsState.total) {
                    item(key = "loadmore") {
                        Box(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            PosButton(
                                "Cargar más (${movementsState.items.size}/${movementsState.total})",
                                onClick = onLoadMore,
                                modifier = Modifier.fillMaxWidth(),
                                style = ButtonStyle.Secondary)
                        }
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// StockDetailPlaceholder
// ---------------------------------------------------------------------------

/** Estado vacío del panel cuando no hay producto seleccionado. */
@Composable
fun StockDetailPlaceholder(modifier: Modifier = Modifier) {
    // Reuses the hero block's icon-tile look at a larger size, 76 dp with a 36 dp icon, centred in
    // the whole panel.
    Box(
        modifier = modifier.fillMaxSize().background(PosPalette.Surface),
        contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier =
                        Modifier.size(76.dp).clip(PosShapes.medium).background(PosPalette.SurfaceMuted),
                    contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Outlined.Inventory2,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = PosPalette.TextSecondary)
                    }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Selecciona un producto",
                    color = PosPalette.TextPrimary,
                    style = PosTypography.title)
                Text(
                    "Elige un producto de la lista para ver su detalle.",
                    color = PosPalette.TextSecondary,
                    style = PosTypography.body)
            }
        }
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

@Composable
private fun StockInfoRow(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // A muted tile with the label above the value. The caller's modifier comes first in the chain,
    // so the weight set in StockDetailPanel applies before the clip and the padding.
    Column(
        modifier =
            modifier
                .clip(PosShapes.small)
                .background(PosPalette.SurfaceMuted)
                .padding(horizontal = 14.dp, vertical = 12.dp)) {
            Text(label, color = PosPalette.TextSecondary, style = PosTypography.body)
            Spacer(Modifier.height(2.dp))
            // maxLines = 1 keeps the three tiles at one text height. A long value, such as a wide
            // unit name, is clipped rather than wrapped. The style is the value typography with
            // the title's font size and semibold weight.
            Text(
                value,
                color = color,
                maxLines = 1,
                style =
                    PosTypography.value.copy(
                        fontSize = PosTypography.title.fontSize, fontWeight = FontWeight.SemiBold))
        }
}

/**
 * Maps the same severity strings as stockColor in StockDetailPanel. A new severity has to be added
 * in both places, or the colour and the badge will disagree.
 */
@Composable
private fun StockStatusBadge(severity: String?) {
    when (severity) {
        "CRITICAL" -> StatusChip("Agotado", StatusTone.Error)
        "MEDIUM", "HIGH" -> StatusChip("Stock bajo", StatusTone.Warning)
        else -> StatusChip("Stock OK", StatusTone.Success)
    }
}

/** Movement types of the history filter and row labels, in the order the chips show them. */
private val MovementTypes = listOf(
    "PURCHASE" to "Entrada",
    "SALE" to "Venta",
    "ADJUSTMENT_IN" to "Ajuste +",
    "ADJUSTMENT_OUT" to "Ajuste −",
    "WASTE" to "Merma",
    "INTERNAL_USE" to "Consumo interno",
    "RETURN" to "Devolución",
    "SALE_VOID" to "Venta anulada",
)

/** Day a movement belongs to, in the device's timezone (DD/MM/YYYY). */
private fun dayKey(iso: String): String = formatDate(iso)

/**
 * Today's key comes from passing Clock.System.now().toString(), an ISO-8601 instant, through the
 * same dayKey. Both sides therefore share one format and timezone. A match gives "Hoy"; any other
 * day is returned unchanged. The clock is read on every call, once per day header.
 */
private fun formatDayLabel(day: String): String = if (day == dayKey(Clock.System.now().toString())) "Hoy" else day

/** Chips "Todos" plus one per movement type; null means every type. */
@Composable
private fun MovementTypeFilter(filter: String?, onFilterChange: (String?) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (listOf<Pair<String?, String>>(null to "Todos") + MovementTypes).forEach { (type, label) ->
                ActionButton(label = label, selected = filter == type, onClick = { onFilterChange(type) })
            }
        }
}

@Composable
private fun DayHeader(label: String) {
    // A full-width muted band separating day sections, padded to the same 22 dp inset as the rows
    // below it.
    Text(
        label,
        modifier = Modifier.fillMaxWidth().background(PosPalette.SurfaceMuted).padding(horizontal = 22.dp, vertical = 6.dp),
        color = PosPalette.TextSecondary,
        style = PosTypography.caption)
}

/** One movement: type and folio, notes, the signed quantity and the stock it left. */
@Composable
internal fun MovementItem(record: InventoryMovementDto) {
    // Only the exact direction "IN" counts as entering. Any other value, null included, is drawn
    // as outgoing, with the minus icon and danger colours.
    val entering = record.direction == "IN"
    val visual = if (entering) {
        MovementVisual(PosPalette.Success, PosPalette.SuccessSoft, Icons.Outlined.Add)
    } else {
        MovementVisual(PosPalette.Danger, PosPalette.DangerBg, Icons.Outlined.Remove)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(36.dp).clip(PosShapes.small).background(visual.bg),
                contentAlignment = Alignment.Center) {
                    Icon(visual.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = visual.tint)
                }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The type label is looked up in MovementTypes, and an unknown code is shown as
                // its raw string. For example, "WASTE" with folio "M-10" reads "Merma · M-10".
                Text(
                    (MovementTypes.firstOrNull { it.first == record.movementType }?.second ?: record.movementType) + " · " + record.folio,
                    color = PosPalette.TextPrimary,
                    style = PosTypography.body)
                // Notes are shown only when non-null and not blank, so whitespace-only notes add
                // no line.
                record.notes?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = PosPalette.TextSecondary, style = PosTypography.caption)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // The sign comes from direction, not from the quantity value, which is formatted
                // as given after the sign. For example, direction "OUT", quantity 3 and unit "pz"
                // show "−3 pz", using the Unicode minus sign. The quantity uses record.unit, while
                // the balance line below uses record.baseUnit.
                Text(
                    (if (entering) "+" else "−") + formatDecimal(record.quantity) + " " + record.unit,
                    color = visual.tint,
                    style = PosTypography.body.copy(fontWeight = FontWeight.SemiBold))
                // stockAfter is printed as the balance left after this movement, in the product's
                // base unit.
                Text(
                    "Saldo " + formatDecimal(record.stockAfter) + " " + record.baseUnit,
                    color = PosPalette.TextSecondary,
                    style = PosTypography.caption)
            }
        }
    // The divider belongs to each row, so every movement, including the last one of a day, draws
    // its own separator below it.
    HorizontalDivider(color = PosPalette.Divider)
}
