/*
 * Shared Compose pieces for report screens: a blurred locked placeholder with an upgrade button,
 * metric cards, a filter dropdown, period and export selectors, a table made of header, rows,
 * cells and an empty state, status badges, a pending-sync banner and a timestamp formatter.
 * ReportTable draws TableHeader and then either EmptyState or a LazyColumn filled by the caller's
 * content lambda. Rows built with TableRow and TableCell line up with the header only when they
 * pass the same weights in the same order. The selectors hold no selection of their own; callers
 * pass the current value and get changes back through callbacks.
 */
package com.brarolia.pos.feature.reports.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.license.LicenseCache
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.ui.components.PosButton as AppButton
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.SegmentPicker as SegmentedControl
import com.brarolia.pos.core.theme.EnaroPalette as AppColors
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.core.theme.ThemeShapes as appShapes
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowSize
import com.brarolia.pos.reports.FilterOption
import com.brarolia.pos.reports2.ReportColors
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.mp.KoinPlatformTools

/** Blurred placeholder of a report with a card inviting the user to unlock it. */
@Composable
fun ProLockedContent(title: String, description: String, features: List<String> = emptyList()) {
    // Looked up once per composition; if Koin has not been started or has no LicenseCache
    // registered, this stays null and the unlock button does nothing.
    val licenseCache = remember { KoinPlatformTools.defaultContext().getOrNull()?.getOrNull<LicenseCache>() }
    // Remembered without keys, so the text survives recomposition but is lost when this content
    // leaves composition; while null the caption reads "Plan Solo".
    val planText = remember { mutableStateOf<String?>(null) }
    Box(Modifier.fillMaxSize()) {
        // Fake table rows shown blurred behind the card
        Column(Modifier.fillMaxSize().blur(8.dp).padding(20.dp)) {
            Text(title, color = AppColors.textPrimary, style = AppTypography.sectionTitle)
            Spacer(Modifier.height(16.dp))
            // Six rows of five equal-weight grey bars imitate a table; they only give the blur
            // something to show.
            repeat(6) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    repeat(5) {
                        Box(
                            Modifier.weight(1f)
                                .height(16.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(AppColors.surfaceVariant)
                        )
                    }
                }
            }
        }
        // Half-transparent surface layer dims the blurred rows so the card stands out.
        Box(Modifier.fillMaxSize().background(AppColors.surface.copy(alpha = 0.5f)))
        // Modifier order matters: the first padding is the outer margin outside the clip and
        // border, the second is the inner spacing inside the card, and widthIn caps the card at
        // 320 dp.
        Column(
            Modifier.align(Alignment.Center)
                .widthIn(max = 320.dp)
                .padding(24.dp)
                .clip(appShapes.large)
                .background(AppColors.surface)
                .border(1.dp, AppColors.border, appShapes.large)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(54.dp).clip(CircleShape).background(AppColors.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(24.dp), tint = AppColors.primary)
            }
            Spacer(Modifier.height(12.dp))
            Text(
                title,
                color = AppColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                description,
                color = AppColors.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
            // With an empty list the checklist and its spacer are both left out, so the
            // description sits directly above the button spacing.
            if (features.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (feature in features) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(
                                Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = AppColors.success,
                            )
                            Text(feature, color = AppColors.textPrimary, fontSize = 13.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            AppButton(
                "Desbloquear con Pro",
                onClick = {
                    if (licenseCache != null) {
                        // Whatever requestUpgrade returns replaces the caption shown under the
                        // button.
                        planText.value = licenseCache.requestUpgrade()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Primary,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                planText.value ?: "Plan Solo",
                color = AppColors.textSecondary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
fun MetricCard(label: String, value: String, modifier: Modifier = Modifier, highlighted: Boolean = false) {
    // A highlighted card switches both its border and its value text to ReportColors.highlight;
    // the label keeps the secondary colour.
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.surface)
            .border(
                1.dp,
                if (highlighted) ReportColors.highlight else AppColors.border,
                RoundedCornerShape(10.dp),
            )
            .padding(14.dp)
    ) {
        Text(label, color = AppColors.textSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            value,
            color = if (highlighted) ReportColors.highlight else AppColors.textPrimary,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Dropdown filter; selecting the first entry clears the filter (null id). */
@Composable
fun FilterDropdown(
    label: String,
    options: List<FilterOption>,
    selectedId: String?,
    allLabel: String,
    onSelect: (String?) -> Unit,
) {
    // Only whether the menu is open is held here; the selection itself belongs to the caller.
    var expanded by remember { mutableStateOf(false) }
    // A null selectedId, or one matching no option, shows allLabel; with duplicate ids the first
    // matching option's name is used.
    val selectedLabel = options.firstOrNull { it.id == selectedId }?.name ?: allLabel
    Box {
        OutlinedButton(onClick = { expanded = true }) {
            Text("$label: $selectedLabel", maxLines = 1)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The "all" entry always comes first and reports null, which callers use to clear the
            // filter.
            DropdownMenuItem(
                text = { Text(allLabel) },
                onClick = {
                    onSelect(null)
                    expanded = false
                },
            )
            for (option in options) {
                DropdownMenuItem(
                    text = { Text(option.name) },
                    onClick = {
                        onSelect(option.id)
                        expanded = false
                    },
                )
            }
        }
    }
}

@Composable
fun PeriodSelector(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // Passes everything straight through, so the valid range of selectedIndex is whatever
    // SegmentPicker accepts.
    SegmentedControl(options, selectedIndex, onSelect)
}

/** Without Pro only CSV export is offered; with Pro every format can be picked. */
@Composable
fun ExportFormatSelector(selected: ExportFormat, isPro: Boolean, onSelect: (ExportFormat) -> Unit) {
    // Without Pro the selected value is ignored and the single button always reports CSV;
    // returning early skips the format row.
    if (!isPro) {
        AppButton("Exportar CSV", onClick = { onSelect(ExportFormat.CSV) }, style = ButtonStyle.Secondary)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Buttons always appear in the order PDF, Excel, CSV, and only the one equal to selected
        // gets the primary style.
        for (format in listOf(ExportFormat.PDF, ExportFormat.XLSX, ExportFormat.CSV)) {
            // As an expression this when must be exhaustive, so a new ExportFormat constant needs
            // its own branch here.
            val label = when (format) {
                ExportFormat.PDF -> "PDF"
                ExportFormat.XLSX -> "Excel"
                ExportFormat.CSV -> "CSV"
            }
            AppButton(
                label,
                onClick = { onSelect(format) },
                style = if (format == selected) ButtonStyle.Primary else ButtonStyle.Secondary,
            )
        }
    }
}

@Composable
fun TableHeader(columns: List<Pair<String, Float>>) {
    Row(
        Modifier.fillMaxWidth()
            .background(AppColors.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each weight is passed to Modifier.weight, which rejects values that are not positive.
        for ((label, weight) in columns) {
            Text(
                label,
                modifier = Modifier.weight(weight),
                color = AppColors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
fun RowScope.TableCell(text: String, weight: Float, color: Color = AppColors.textPrimary) {
    Text(text, modifier = Modifier.weight(weight), color = color, fontSize = 12.sp, maxLines = 2)
}

@Composable
fun ReportTable(columns: List<Pair<String, Float>>, isEmpty: Boolean, content: LazyListScope.() -> Unit) {
    val tableModifier = Modifier.fillMaxSize()
        .border(1.dp, AppColors.border, RoundedCornerShape(8.dp))
        .clip(RoundedCornerShape(8.dp))
    // Only compact windows with data scroll sideways; a compact empty table falls to the else
    // branch so EmptyState is shown at the normal width.
    if (LocalWindowSize.current.isCompact && !isEmpty) {
        // On compact screens the table scrolls sideways, 96 dp per weight unit and at least 640 dp wide
        val scrollState = rememberScrollState()
        // Worked example: weights 2, 1, 1 and 1.5 add up to 5.5, and 5.5 × 96 = 528, which is
        // raised to the 640 dp floor; weights adding up to 11 give 1056 dp.
        val totalWeight = columns.sumOf { it.second.toDouble() }.toFloat()
        val tableWidth = (totalWeight * 96f).coerceAtLeast(640f).dp
        Box(tableModifier) {
            // horizontalScroll lets content grow without bound, so the explicit width gives the
            // header's fillMaxWidth and the cell weights a finite width to share.
            Column(Modifier.horizontalScroll(scrollState).width(tableWidth).fillMaxHeight()) {
                TableHeader(columns)
                // weight(1f) gives the list the height left under the header, so the LazyColumn
                // gets a bounded height and scrolls vertically inside the sideways scroll.
                LazyColumn(Modifier.weight(1f), content = content)
            }
        }
    } else {
        Column(tableModifier) {
            TableHeader(columns)
            if (isEmpty) {
                EmptyState()
            } else {
                // Same layout as the compact branch but at the container's own width, so columns
                // shrink to fit rather than scroll.
                LazyColumn(Modifier.weight(1f), content = content)
            }
        }
    }
}

@Composable
fun TableRow(content: @Composable RowScope.() -> Unit) {
    // The 12 dp horizontal padding and 8 dp spacing match TableHeader, so weighted cells sit under
    // their column labels.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
fun EmptyState(message: String = "Sin datos para los filtros seleccionados") {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(message, color = AppColors.textSecondary, fontSize = 13.sp)
    }
}

@Composable
fun StatusBadge(text: String, color: Color) {
    Box(
        Modifier.clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/** Warning shown while events are still waiting to be synced; hidden when there are none. */
@Composable
fun PendingSyncBanner(pendingCount: Int) {
    // A count of zero or below renders nothing at all.
    if (pendingCount <= 0) return
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.warningContainer)
            .border(1.dp, AppColors.warning.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .padding(horizontal = 11.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(16.dp), tint = AppColors.warning)
        // weight(1f) lets the message wrap beside the icon instead of pushing it off the row.
        Text(
            "$pendingCount eventos pendientes de sincronizar. Los totales pueden no estar completos.",
            modifier = Modifier.weight(1f),
            color = AppColors.onWarningContainer,
            fontSize = 12.sp,
        )
    }
}

/** Formats an ISO instant as "dd/MM HH:mm" in local time; falls back to the raw text when parsing fails. */
fun formatTimestamp(iso: String): String =
    runCatching {
        // Instant.parse needs a zone offset or Z, so a text without one fails here and the
        // fallback is used; the result uses the device's current time zone.
        val time = Instant.parse(iso).toLocalDateTime(TimeZone.currentSystemDefault())
        // Each part is padded to two digits, so hour 9 and minute 3 become "09:03"; the year is
        // left out.
        time.dayOfMonth.toString().padStart(2, '0') + "/" +
            time.monthNumber.toString().padStart(2, '0') + " " +
            time.hour.toString().padStart(2, '0') + ":" +
            time.minute.toString().padStart(2, '0')
    }.getOrDefault(iso.take(16).replace('T', ' '))
