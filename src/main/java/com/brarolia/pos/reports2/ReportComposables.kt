/*
 * Shared Compose building blocks for report screens. ReportLayout frames a screen with a title
 * row, the sync status line, an optional banner and header, and a lazy list whose items the caller
 * adds; the cards, KPI tiles, detail tables, empty state and load-more button below are meant to
 * be placed as items inside that list. The filter and export controls hold no report state and
 * only pass clicks back through callbacks; the one exception is FormatSelector, which keeps its
 * own open/closed menu flag. One private DetailRow draws every label/value line, so the inline
 * detail table and the detail sheet render rows identically. Colors, shapes and text styles come
 * from the theme objects, apart from two local text colors.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.ui.components.AlertLevel
import com.brarolia.pos.core.ui.components.StatusTone as BadgeTone
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.EnaroStateCta
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.Dialog as PosSheet
import com.brarolia.pos.core.ui.components.StatusChip as StatusBadge
import com.brarolia.pos.core.ui.components.StatusBanner
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.ThemeShapes.avatarShape as PillShape
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.theme.TextStyles as Typography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.sync.ui.showSyncStatus as SyncStatusIndicator

/**
 * Used only for the optional count shown before the title in SummaryCard.
 */
private val LightText = Color(0xFF9AA4B2)

/**
 * Used for SectionTitle text, which FilterBar also reuses for its filter chips.
 */
private val DarkText = Color(0xFF334155)

/**
 * Bordered card with a header row (optional count, title, value), an optional extra row and an
 * optional progress bar. The click modifier is applied after clip and background but before
 * padding, so the ripple covers the whole rounded card, padding included.
 */
@Composable
fun SummaryCard(title: String,
                value: String,
                modifier: Modifier = Modifier,
                count: Int? = null,
                color: Color = EnaroPalette.textPrimary,
                progress: Float? = null,
                progressLabel: String? = null,
                onClick: (() -> Unit)? = null,
                leadingVisual: (@Composable RowScope.() -> Unit)? = null) {
    // An empty Modifier leaves the card without click semantics or ripple when no handler is
    // given.
    val clickModifier = if (onClick != null) Modifier.clickable { onClick() } else Modifier
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(ThemeShapes.medium)
            .border(1.dp, EnaroPalette.border, ThemeShapes.medium)
            .background(EnaroPalette.surface)
            .then(clickModifier)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The title has weight(1f), so it takes only the width left after count and value and
        // ellipsizes first. The value keeps its natural width on one line.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            count?.let {
                Text(text = it.toString(), color = LightText, style = Typography.caption.copy(fontWeight = FontWeight.Bold))
            }
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = EnaroPalette.textPrimary,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(text = value, color = color, maxLines = 1, style = Typography.mono.copy(fontWeight = FontWeight.Bold))
        }
        // leadingVisual gets its own row below the header, with a RowScope receiver so the caller
        // can use weight or alignment inside it.
        leadingVisual?.let { visual ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                visual()
            }
        }
        if (progress != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The track's weight(1f) fills whatever width the optional label leaves. With no
                // label, the track spans the full row.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(6.dp)
                        .clip(PillShape)
                        .background(EnaroPalette.surfaceMuted)
                ) {
                    // The fill width is the clamped fraction of the track. For example, 0.35 fills
                    // 35%, 1.4 fills it fully, and -0.2 draws nothing.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress.coerceIn(0f, 1f))
                            .fillMaxHeight()
                            .clip(PillShape)
                            .background(EnaroPalette.primary)
                    )
                }
                // The label sits to the right of the track, at its natural width.
                progressLabel?.let {
                    Text(text = it, color = EnaroPalette.textPrimary, style = Typography.caption)
                }
            }
        }
    }
}

/**
 * Single-line pill label used both as a section heading and as a read-only filter chip.
 */
@Composable
fun SectionTitle(title: String) {
    Box(
        modifier = Modifier
            .clip(PillShape)
            .background(EnaroPalette.surfaceMuted)
            .padding(horizontal = 9.dp, vertical = 2.dp)
    ) {
        Text(text = title, color = DarkText, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * Export button. The `expanded` parameter decides whether a format menu exists at all, while
 * menuExpanded tracks whether that menu is currently open. The menu always lists PDF, XLSX and CSV
 * in that order. The entry equal to `selected` gets a suffix, but `selected` never changes the
 * order or what is emitted.
 */
@Composable
fun FormatSelector(selected: ExportFormat, expanded: Boolean, onSelect: (ExportFormat) -> Unit, enabled: Boolean = true) {
    // Remembered per call site, so the open state survives recomposition but resets when this
    // composable leaves composition.
    val menuExpanded = remember { mutableStateOf(false) }

    Box {
        // Without the menu, the export goes straight to CSV
        IconButton(onClick = {
            if (expanded) {
                menuExpanded.value = true
            } else {
                onSelect(ExportFormat.CSV)
            }
        }, enabled = enabled) {
            Icon(imageVector = Icons.Default.Share, contentDescription = null)
        }
        // The menu sits in the same Box as the icon, so it is anchored to the button. When
        // `expanded` is false, no menu is composed and menuExpanded stays false.
        if (expanded) {
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                // Picking an item closes the menu before calling onSelect, so the menu is already
                // closed whatever onSelect then does.
                listOf(ExportFormat.PDF, ExportFormat.XLSX, ExportFormat.CSV).forEach { format ->
                    DropdownMenuItem(text = {
                        Text(if (format == selected) formatLabel(format) + " (recomendado)" else formatLabel(format))
                    }, onClick = {
                        menuExpanded.value = false
                        onSelect(format)
                    })
                }
            }
        }
    }
}

/**
 * Labels shown in the format menu. XLSX appears as "Excel"; the other two use their own names.
 */
private fun formatLabel(format: ExportFormat): String = when (format) {
    ExportFormat.PDF -> "PDF"
    ExportFormat.XLSX -> "Excel"
    ExportFormat.CSV -> "CSV"
}

/**
 * Row made of a filter button and a horizontally scrolling strip of active-filter chips. The
 * button's badge number comes from activeCount, not from filters.size, so the two can differ.
 * Tapping the button invokes onClear.
 */
@Composable
fun FilterBar(activeCount: Int,
              onClear: () -> Unit,
              filters: List<ReportActiveFilter>,
              modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedButton(
            onClick = onClear,
            shape = ThemeShapes.small,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = EnaroPalette.textPrimary),
            border = BorderStroke(1.dp, EnaroPalette.border),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Tune,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(7.dp))
            Text(text = "Filtros", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // A zero or negative count shows no badge. Any positive count is drawn inside a fixed
            // 16dp circle.
            if (activeCount > 0) {
                Spacer(modifier = Modifier.width(7.dp))
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(EnaroPalette.primary),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = activeCount.toString(),
                        color = EnaroPalette.surface,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // With an empty list, the strip is not composed and the button stands alone. Otherwise
        // weight(1f) gives the LazyRow all remaining width, and chips scroll inside it.
        if (filters.isNotEmpty()) {
            LazyRow(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                items(filters) { filter -> SectionTitle(filter.label) }
            }
        }
    }
}

/**
 * One KPI tile. `accent` switches both the border and the value color to highlight. The delta line
 * appears only when delta is non-null; deltaPositive only picks its color, success or danger.
 */
@Composable
private fun ItemRow(item: ReportKpi, modifier: Modifier) {
    val borderColor = if (item.accent) EnaroPalette.highlight else EnaroPalette.border
    val valueColor = if (item.accent) EnaroPalette.highlight else EnaroPalette.textPrimary
    Column(
        modifier = modifier
            .clip(ThemeShapes.medium)
            .border(1.dp, borderColor, ThemeShapes.medium)
            .background(EnaroPalette.surface)
            .padding(horizontal = 13.dp, vertical = 12.dp)
    ) {
        Text(
            text = item.label,
            color = EnaroPalette.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(modifier = Modifier.height(5.dp))
        // softWrap=false together with maxLines=1 keeps large values on one line, ellipsized
        // instead of wrapped.
        Text(
            text = item.value,
            color = valueColor,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = Typography.headline.copy(fontSize = 21.sp, fontWeight = FontWeight.Bold)
        )
        item.delta?.let {
            Spacer(modifier = Modifier.height(3.dp))
            Text(text = it,
                 color = if (item.deltaPositive) EnaroPalette.success else EnaroPalette.danger,
                 fontSize = 12.sp)
        }
    }
}

/**
 * KPI strip that returns before emitting any layout when the list is empty, so it takes no space.
 * Compact windows get a scrolling LazyRow of content-sized tiles. Wider windows share the width
 * equally, e.g. four tiles in width W each get (W − 3×12dp)/4.
 */
@Composable
fun ItemsList(items: List<ReportKpi>,
              modifier: Modifier = Modifier) {
    if (items.isEmpty()) {
        return
    }
    // Reading LocalWindowSizeClass here makes the strip recompose into the other layout when the
    // window class changes.
    if (LocalWindowSizeClass.current.isCompact) {
        LazyRow(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(items) { item -> ItemRow(item = item, modifier = Modifier) }
        }
    } else {
        Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items.forEach { item -> ItemRow(item = item, modifier = Modifier.weight(1f)) }
        }
    }
}

/**
 * Empty-results banner. A non-null title or message replaces the default text whatever isFiltered
 * is, but isFiltered still picks the alert level and whether an action is shown. For example,
 * isFiltered=false with both texts null gives "Sin datos en este periodo", AlertLevel.Empty and no
 * action.
 */
@Composable
fun EmptyState(isFiltered: Boolean,
               onClearFilters: () -> Unit,
               modifier: Modifier = Modifier,
               title: String? = null,
               message: String? = null) {
    val resolvedTitle = title ?: if (isFiltered) "Sin resultados" else "Sin datos en este periodo"
    val resolvedMessage = message ?: if (isFiltered) {
        "No hay resultados para los filtros actuales. Prueba con otro rango o limpia los filtros."
    } else {
        "Cuando haya movimientos en el rango seleccionado, aparecerán aquí."
    }
    StatusBanner(
        icon = Icons.Default.Assessment,
        title = resolvedTitle,
        message = resolvedMessage,
        level = if (isFiltered) AlertLevel.SearchEmpty else AlertLevel.Empty,
        modifier = modifier,
        action = if (isFiltered) {
            // onClearFilters is wired only when isFiltered is true; otherwise it is never invoked
            // by this banner.
            EnaroStateCta("Limpiar filtros", onClearFilters)
        } else {
            null
        }
    )
}

/**
 * Full-width, centered secondary button that forwards taps straight to onLoadMore. Any loading or
 * end-of-list handling is left to the caller.
 */
@Composable
fun LoadMoreButton(modifier: Modifier = Modifier, onLoadMore: () -> Unit) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        PosButton(text = "Cargar más", onClick = onLoadMore, style = ButtonStyle.Secondary)
    }
}

/**
 * Detail sheet at 0.7 of the height. weight(1f) plus verticalScroll make a long row list scroll
 * inside the sheet instead of overflowing it. Dividers go only between rows, so n rows draw n−1
 * dividers.
 */
@Composable
fun ReportDetailSheet(title: String,
                      rows: List<ReportDetailRow>,
                      onDismiss: () -> Unit) {
    PosSheet(onDismiss = onDismiss, title = title, heightFraction = 0.7f) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            rows.forEachIndexed { index, row ->
                if (index > 0) {
                    HorizontalDivider(color = EnaroPalette.border)
                }
                DetailRow(row)
            }
        }
    }
}

/**
 * Screen scaffold whose horizontal padding is 16dp on compact windows and 24dp otherwise. The
 * title row uses only 4dp end padding, so action icons sit near the edge. The sync indicator is
 * always shown. Banner and header stay fixed above the list and do not scroll, so a tall header
 * shrinks the list area. The LazyColumn's weight(1f) gives it whatever height remains.
 */
@Composable
fun ReportLayout(
    title: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    banner: (@Composable () -> Unit)? = null,
    header: (@Composable ColumnScope.() -> Unit)? = null,
    content: LazyListScope.() -> Unit
) {
    val horizontalPadding = if (LocalWindowSizeClass.current.isCompact) 16.dp else 24.dp
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = horizontalPadding, top = 8.dp, end = 4.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = EnaroPalette.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Typography.subtitle
            )
            actions()
        }
        SyncStatusIndicator(Modifier.padding(start = horizontalPadding, end = horizontalPadding, bottom = 4.dp))
        if (banner != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding, vertical = 4.dp)
            ) { banner() }
        }
        if (header != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) { header() }
        }
        // `content` is handed over unchanged, so callers add items with the LazyListScope DSL. The
        // 28dp bottom padding keeps the last item clear of the screen edge.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(start = horizontalPadding, top = 10.dp, end = horizontalPadding, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/**
 * Inline detail table in a bordered card, with an optional total line and an optional note box
 * 12dp below it. Dividers separate rows, and the total always gets one above it. For example,
 * three rows plus a total draw three dividers.
 */
@Composable
fun ReportDetailRows(rows: List<ReportDetailRow>, modifier: Modifier = Modifier, total: ReportDetailRow? = null, note: String? = null) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(ThemeShapes.medium)
                .border(1.dp, EnaroPalette.border, ThemeShapes.medium)
                .background(EnaroPalette.surface)
                .padding(horizontal = 16.dp, vertical = 4.dp)
        ) {
            rows.forEachIndexed { index, r ->
                if (index > 0) {
                    HorizontalDivider(color = EnaroPalette.border)
                }
                DetailRow(r)
            }
            total?.let {
                HorizontalDivider(color = EnaroPalette.border)
                DetailRow(it, isTotal = true)
            }
        }
        note?.let {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(ThemeShapes.small)
                    .border(1.dp, EnaroPalette.border, ThemeShapes.small)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Text(text = it, color = EnaroPalette.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Label/value line at least 44dp tall. The label's weight(1f) lets it take the spare width and
 * wrap, while the value keeps its natural width, aligned to the end. `mono` picks the monospaced
 * style; isTotal only bolds the value, never the label.
 */
@Composable
private fun DetailRow(row: ReportDetailRow, isTotal: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = row.label, modifier = Modifier.weight(1f), color = EnaroPalette.textSecondary, style = Typography.label)
        val weight = if (isTotal) FontWeight.Bold else FontWeight.Normal
        val valueStyle = if (row.mono) {
            Typography.mono.copy(fontWeight = weight)
        } else {
            Typography.body.copy(fontWeight = weight)
        }
        Text(text = row.value, color = EnaroPalette.textPrimary, textAlign = TextAlign.End, style = valueStyle)
    }
}

/**
 * Transaction card with a badge/meta/amount row and a one-line description. It is made clickable
 * the same way as SummaryCard. strikeThrough draws a line through the amount only.
 */
@Composable
fun TransactionCard(
    badgeText: String,
    badgeTone: BadgeTone,
    meta: String,
    amount: String,
    description: String,
    modifier: Modifier = Modifier,
    amountColor: Color = EnaroPalette.textPrimary,
    strikeThrough: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    val clickModifier = if (onClick != null) Modifier.clickable { onClick() } else Modifier
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(ThemeShapes.medium)
            .border(1.dp, EnaroPalette.border, ThemeShapes.medium)
            .background(EnaroPalette.surface)
            .then(clickModifier)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            StatusBadge(badgeText, badgeTone)
            Text(text = meta, color = EnaroPalette.textSecondary, style = Typography.caption)
            // The weighted spacer absorbs the free width, pushing the amount to the row's end.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = amount,
                color = amountColor,
                textDecoration = if (strikeThrough) TextDecoration.LineThrough else null,
                maxLines = 1,
                style = Typography.mono.copy(fontWeight = FontWeight.Bold)
            )
        }
        Text(
            text = description,
            color = EnaroPalette.textSecondary,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
