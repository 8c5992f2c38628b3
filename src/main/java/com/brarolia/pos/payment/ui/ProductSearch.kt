/*
 * Renders a product search field with a dropdown of matches, driven by PosSearchViewModel. The
 * field sends each edit and the arrow, Enter and Escape keys to the view model as SearchIntent
 * values, while searchState supplies the query, results, selected index, dropdown visibility and
 * any barcode that was not found, which the screen renders. One-shot SearchEffect events flow back
 * through the effects stream and are forwarded to the caller's onSelect, onDetail and onMessage
 * callbacks. ProductResultRow draws each match with highlightMatch marking the query,
 * ResultsFooter shows the count and key hints, and EmptyResultsMessage replaces the list when a
 * barcode lookup fails.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField as SearchBarWithPlaceholder
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowSize
import com.brarolia.pos.inventory2.SeverityLevels as StockLevel
import com.brarolia.pos.cart.PosSearchViewModel
import com.brarolia.pos.cart.SearchEffect
import com.brarolia.pos.cart.SearchIntent
import com.brarolia.pos.shared.api.dto.ProductSearchResultDto

/**
 * Hosts the search field and its dropdown. The caller handles what happens after a selection
 * through the three callbacks. showHeader only controls whether the field takes focus, not whether
 * it is drawn.
 */
@Composable
fun ProductSearchScreen(
    viewModel: PosSearchViewModel,
    isCompactLayout: Boolean,
    onSelect: (ProductSearchResultDto) -> Unit,
    onDetail: (ProductSearchResultDto) -> Unit,
    onMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
    showHeader: Boolean = true,
) {
    val state by viewModel.searchState.collectAsState()
    // One requester is shared by the focus effect, the effect collector and the field's modifier,
    // so any of them can return the cursor to the field.
    val focusRequester = remember { FocusRequester() }

    // Request focus for the search field when enabled
    LaunchedEffect(showHeader) {
        // This runs again whenever showHeader changes. Switching it to false leaves the current
        // focus alone rather than clearing it.
        if (showHeader) {
            focusRequester.requestFocus()
        }
    }

    // Keyed on Unit, so one collector starts when the screen enters composition and keeps running
    // without being restarted on recomposition. BarcodeNotFound is deliberately consumed with no
    // action, because the dropdown already reacts to state.notFoundBarcode.
    LaunchedEffect(Unit) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is SearchEffect.ProductSelected -> {
                    // After the product is handed to the caller, focus goes back to the field so
                    // the next scan or typed query lands there without a tap.
                    onSelect(effect.product)
                    focusRequester.requestFocus()
                }
                is SearchEffect.ScannerProductSelected -> onDetail(effect.product)
                is SearchEffect.BarcodeNotFound -> Unit
                is SearchEffect.RequestFocus -> focusRequester.requestFocus()
                is SearchEffect.NavigateToCreateProduct -> onMessage(effect.barcode)
            }
        }
    }

    Column(modifier = modifier) {
        // Every keystroke becomes an UpdateQuery intent. The shown text is always read back from
        // state.query, so the view model decides what the field displays.
        SearchBarWithPlaceholder(
            value = state.query,
            onValueChange = { viewModel.dispatch(SearchIntent.UpdateQuery(it)) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Preview handlers see the key before the text field does, and returning true
                    // consumes it. Arrows, Enter and Escape therefore drive the result list
                    // instead of moving the cursor or inserting text. Only KeyDown is acted on, so
                    // one press dispatches once rather than again on release. Other keys return
                    // false and reach the field normally.
                    when (event.key) {
                        Key.DirectionDown -> {
                            viewModel.dispatch(SearchIntent.NavigateDown)
                            true
                        }
                        Key.DirectionUp -> {
                            viewModel.dispatch(SearchIntent.NavigateUp)
                            true
                        }
                        Key.Enter -> {
                            viewModel.dispatch(SearchIntent.SubmitResult)
                            true
                        }
                        Key.Escape -> {
                            viewModel.dispatch(SearchIntent.ClearSearch)
                            true
                        }
                        else -> false
                    }
                },
            placeholder = "Buscar producto (nombre, SKU o código...)",
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (state.query.isNotEmpty()) {
                    // The clear button appears only for a non-empty query and dispatches the same
                    // ClearSearch as Escape.
                    IconButton(onClick = { viewModel.dispatch(SearchIntent.ClearSearch) }) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            },
            singleLine = true,
        )

        // The dropdown is driven entirely by state. While isDropdownVisible is false, nothing
        // below is composed, including the list state.
        if (state.isDropdownVisible) {
            Spacer(Modifier.height(6.dp))
            // Height is capped at 400dp; beyond that, the list scrolls inside the card.
            Card(
                modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp),
                shape = PosShapes.medium,
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            ) {
                // Copied to a local so the smart cast to non-null holds and the onAdd lambda
                // captures the code seen in this composition.
                val notFoundCode = state.notFoundBarcode
                // A failed barcode lookup takes precedence over the results list, even when
                // results are non-empty.
                if (notFoundCode != null) {
                    EmptyResultsMessage(
                        query = notFoundCode,
                        isCompactLayout = isCompactLayout,
                        onAdd = { viewModel.dispatch(SearchIntent.CreateProduct(notFoundCode)) },
                    )
                } else {
                    // The list state is remembered inside this branch. It is therefore discarded,
                    // and scroll position resets, whenever the not-found panel replaces the list
                    // or the dropdown hides.
                    val listState = rememberLazyListState()
                    // This restarts on each selectedIndex change. The range check skips scrolling
                    // when the index lies outside results, for example -1 when nothing is selected
                    // or an index left over after results shrank.
                    LaunchedEffect(state.selectedIndex) {
                        val selected = state.selectedIndex
                        if (selected in state.results.indices) {
                            listState.animateScrollToItem(selected)
                        }
                    }
                    // A weight with fill false lets the list shrink to its content but give up
                    // space once the card reaches its cap. This keeps the divider and footer
                    // visible under a long list.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f, fill = false),
                    ) {
                        // Keys are product ids, so ids must be unique within results, since
                        // LazyColumn rejects duplicate keys. Keying also keeps each row's
                        // remembered hover state with its product as results change. Each row's
                        // isCompactLayout argument is true only for the selected index, and a
                        // click dispatches the row's position, not its id.
                        itemsIndexed(
                            items = state.results,
                            key = { _, dto -> dto.id },
                        ) { index, dto ->
                            ProductResultRow(
                                dto = dto,
                                query = state.query,
                                isCompactLayout = index == state.selectedIndex,
                                onClick = { viewModel.dispatch(SearchIntent.SelectResultByIndex(index)) },
                            )
                        }
                    }
                    HorizontalDivider(color = PosColors.Divider)
                    // The count covers all results, not only the rows currently scrolled into
                    // view.
                    ResultsFooter(count = state.results.size)
                }
            }
        }
    }
}

/**
 * Draws one result. Its isCompactLayout parameter carries the selected flag from the list and
 * switches the accent bar, background, name weight and secondary colour. The separate isCompact
 * value, read from LocalWindowSize, picks between the stacked and the columned layout.
 */
@Composable
fun ProductResultRow(
    dto: ProductSearchResultDto,
    query: String,
    isCompactLayout: Boolean,
    onClick: () -> Unit,
) {
    val isCompact = LocalWindowSize.current.isCompact
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Selected rows raise secondary lines to the primary text colour.
    val secondaryColor = if (isCompactLayout) PosColors.TextPrimary else PosColors.TextSecondary
    val stockVal = dto.availableStock
    // classify runs only when stock is known; unknown stock leaves stockLevel null.
    val stockLevel = stockVal?.let { stock ->
        StockLevel.classify(stock, dto.minimumStock)
    }
    // Order matters. Null and non-positive stock are checked before the level, so stock of 0 or -3
    // always gets the error colour whatever classify returns. Only a level equal to "MEDIUM" gets
    // the warning colour.
    val stockColor = when {
        stockVal == null -> secondaryColor
        stockVal <= 0 -> PosColors.Error
        stockLevel == "MEDIUM" -> PosColors.Warning
        else -> secondaryColor
    }
    // Example: availableStock 12 with baseUnit "kg" gives formatCompact(12) followed by " kg".
    // Zero or less gives "Agotado", and null gives no text at all.
    val stockText = when {
        stockVal == null -> null
        stockVal <= 0 -> "Agotado"
        else -> "${formatCompact(stockVal)} ${dto.baseUnit}"
    }
    val basePriceCents = dto.basePriceCents
    // Selection outranks hover, so the selected row keeps its tint under the pointer.
    val rowBackground = when {
        isCompactLayout -> selectedRowBackground
        isHovered -> PosColors.Hover
        else -> Color.White
    }

    // Background is applied before padding so the colour fills the whole row. There is no start
    // padding, which leaves the accent bar flush with the left edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBackground)
            .hoverable(interactionSource)
            .clickable(onClick = onClick)
            .padding(
                top = if (isCompact) 12.dp else 10.dp,
                end = 14.dp,
                bottom = if (isCompact) 12.dp else 10.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(if (isCompact) 12.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Accent bar marking the selected row
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(if (isCompact) 38.dp else 36.dp)
                .background(
                    if (isCompactLayout) PosColors.Primary else Color.Transparent,
                    RoundedCornerShape(2.dp),
                ),
        )

        // Takes the remaining width so the fixed-width columns on the right line up from row to
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = highlightMatch(dto.name, query),
                fontSize = if (isCompact) 15.sp else 14.sp,
                fontWeight = if (isCompactLayout) FontWeight.SemiBold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = PosTypography.title,
            )
            Spacer(Modifier.height(3.dp))
            val barcode = dto.barcode
            // Compact rows put SKU and unit together because they have no unit column. Wide rows
            // add the barcode when present. Every variant goes through highlightMatch, so a query
            // that matched on SKU or barcode is marked here too.
            val skuLine = if (isCompact) {
                highlightMatch("${dto.sku} · ${dto.baseUnit}", query)
            } else if (barcode != null) {
                highlightMatch("SKU: ${dto.sku}  |  $barcode", query)
            } else {
                highlightMatch("SKU: ${dto.sku}", query)
            }
            Text(
                text = skuLine,
                color = secondaryColor,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = PosTypography.mono,
            )
        }

        // The compact layout stacks price over stock at the right, and the stock line is left out
        // entirely when stock is unknown.
        if (isCompact) {
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = basePriceCents?.let { formatCents(it) } ?: "Sin precio",
                    color = if (basePriceCents != null) PosColors.Primary else PosColors.TextDisabled,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    softWrap = false,
                    maxLines = 1,
                    style = PosTypography.price,
                )
                if (stockText != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = stockText,
                        color = stockColor,
                        fontSize = 11.sp,
                        fontWeight = if (stockLevel != null) FontWeight.SemiBold else FontWeight.Normal,
                        softWrap = false,
                        maxLines = 1,
                        style = PosTypography.mono,
                    )
                }
            }
        } else {
            // The unit column's width comes from rowMinHeight, which is 56dp.
            Text(
                text = dto.baseUnit,
                modifier = Modifier.width(rowMinHeight),
                color = secondaryColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = PosTypography.caption,
            )
            // The wide layout prefixes the price with "desde". A missing price shows "Sin precio"
            // in the disabled colour.
            Text(
                text = basePriceCents?.let { "desde " + formatCents(it) } ?: "Sin precio",
                modifier = Modifier.width(priceColumnWidth),
                color = if (basePriceCents != null) PosColors.Primary else PosColors.TextDisabled,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
                style = PosTypography.price,
            )
            // Always composed, even as an empty string when stock is unknown, so the fixed 92dp
            // column keeps rows aligned with those that do show stock.
            Text(
                text = stockText ?: "",
                modifier = Modifier.width(stockColumnWidth),
                color = stockColor,
                fontSize = 12.sp,
                fontWeight = if (stockLevel != null) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
                style = PosTypography.mono,
            )
        }
    }
}

/**
 * On wide layouts, the hints name the same keys that the search field intercepts; compact layouts
 * show only the tap hint.
 */
@Composable
private fun ResultsFooter(count: Int) {
    val isCompact = LocalWindowSize.current.isCompact
    val hints = if (isCompact) {
        listOf("toca para agregar")
    } else {
        listOf("↑↓ navegar", "Enter seleccionar", "Esc limpiar")
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "$count",
                color = PosColors.TextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                style = PosTypography.mono,
            )
            // Example: a count of 1 gives "1 resultado", while 0 or 2 gives "0 resultados" or "2
            // resultados".
            Text(
                text = if (count == 1) " resultado" else " resultados",
                color = PosColors.TextSecondary,
                fontSize = 12.sp,
                style = PosTypography.caption,
            )
        }

        hints.forEach { hint ->
            Text(
                text = hint,
                color = PosColors.TextSecondary,
                fontSize = 12.sp,
                style = PosTypography.caption,
            )
        }
    }
}

/**
 * Shown in place of the results while state holds a notFoundBarcode, and query is that barcode.
 * The create button appears only when isCompactLayout is true. Its onAdd is the CreateProduct
 * dispatch built by the screen.
 */
@Composable
private fun EmptyResultsMessage(
    query: String,
    isCompactLayout: Boolean,
    onAdd: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(PosColors.WarningContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = PosColors.Warning,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Producto no encontrado",
            fontWeight = FontWeight.SemiBold,
            style = PosTypography.title,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Código: $query",
            color = PosColors.TextSecondary,
            fontSize = 13.sp,
            style = PosTypography.mono,
        )
        if (isCompactLayout) {
            Spacer(Modifier.height(16.dp))
            PosButton(
                text = "+ Crear producto",
                onClick = onAdd,
                style = ButtonStyle.Secondary,
            )
        }
    }
}

// ── Helper: text highlight ──────────────────────────────────────

@Composable
private fun highlightMatch(
    text: String,
    query: String,
): androidx.compose.ui.text.AnnotatedString {
    // Queries shorter than two characters return the text unstyled, so a single typed letter does
    // not highlight every occurrence across all rows.
    if (query.length < 2) {
        return androidx.compose.ui.text.buildAnnotatedString { append(text) }
    }
    val highlightStyle = SpanStyle(
        fontWeight = FontWeight.Bold,
        background = PosColors.Highlight.copy(alpha = 0.35f),
    )
    // Matching runs on lowercased copies, so it ignores case. The appended pieces are cut from the
    // original text, which keeps its casing.
    val lowerText = text.lowercase()
    val lowerQuery = query.lowercase()

    // Walks the text left to right, appending the gap before a match and then the match in bold on
    // a tinted background. It resumes after the match, so highlighted matches never overlap.
    // Example: "Café Molido" with query "mo" finds index 5, appends "Café ", bolds "Mo", moves
    // start to 7, finds nothing more and appends "lido".
    return androidx.compose.ui.text.buildAnnotatedString {
        var start = 0

        // Empty text skips the loop and yields an empty annotated string.
        while (start < text.length) {
            val index = lowerText.indexOf(lowerQuery, start)
            if (index == -1) {
                append(text.substring(start))
                break
            }
            // Text before match
            if (index > start) {
                append(text.substring(start, index))
            }
            // Matched text (highlighted)
            withStyle(highlightStyle) {
                append(text.substring(index, index + query.length))
            }
            // Advancing by the query length, at least 2 here, guarantees the loop always makes
            // progress.
            start = index + query.length
        }
    }
}

// ── Constants ────────────────────────────────────────────────────

private val selectedRowBackground = PosColors.Primary.copy(alpha = 0.16f)
/**
 * Used as the width of the unit column in wide rows.
 */
private val rowMinHeight = 56.dp
/**
 * Fixed price and stock widths keep those columns aligned from row to row.
 */
private val priceColumnWidth = 112.dp
private val stockColumnWidth = 92.dp
