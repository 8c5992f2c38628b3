/*
 * Shows the point-of-sale audit log and fits its layout to the window size. AuditLogScreen
 * collects AuditViewModel state, checks the AUDIT_LOG feature through LicenseProvider, and turns
 * filter and page actions into AuditEvent values for the view model. AuditLogPanel then picks a
 * layout. Expanded windows get AuditLogContent, a scrolling table with at most one expanded row. A
 * missing feature gets an upgrade prompt, compact windows get a list plus a dialog, and medium
 * windows get a list beside a detail panel. Row selection and expansion live only in composable
 * state, while filters and paging go back to the view model as events.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.audit.presentation.AuditEvent
import com.brarolia.pos.audit.presentation.AuditState
import com.brarolia.pos.audit.presentation.AuditViewModel
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PaginationControls
import com.brarolia.pos.core.ui.components.ChoiceGroup as DataTable
import com.brarolia.pos.core.ui.components.PlanInfoCard as FeatureUpgradePrompt
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.ui.components.EnaroColumn as TableColumn
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowSize
import com.brarolia.pos.shared.api.dto.AuditEventDto
import com.brarolia.pos.shared.api.entitlements.Feature
import org.koin.compose.koinInject

/**
 * Both dependencies default to Koin lookups, so a caller may pass other instances instead.
 */
@Composable
fun AuditLogScreen(
    viewModel: AuditViewModel = koinInject(),
    licenseProvider: LicenseProvider = koinInject(),
) {
    val state by viewModel.state.collectAsState()
    // The license is checked again on each recomposition, and the result keys the load effect
    // below.
    val canUseAudit = licenseProvider.hasFeature(Feature.AUDIT_LOG)

    // Keyed on the feature flag, the effect restarts whenever the flag changes. A change from
    // false to true sends Load. While the flag is false, this effect sends nothing.
    LaunchedEffect(canUseAudit) {
        if (canUseAudit) viewModel.onEvent(AuditEvent.Load())
    }

    // The filter callback reads state when it runs. It keeps the user id of a Loaded state and
    // replaces only the action. If state is Loading or Error at that moment, it sends a null user
    // id.
    AuditLogPanel(
        canUseAudit = canUseAudit,
        state = state,
        onFilter = { action -> viewModel.onEvent(
            AuditEvent.ApplyFilters((state as? AuditState.Loaded)?.selectedUserId, action)
        )},
        onPageChange = { page -> viewModel.onEvent(AuditEvent.ChangePage(page)) },
        onUpgrade = { },
    )
}

/**
 * Picks the layout and owns the selection used by the compact and medium layouts. The expanded
 * branch keeps its own expansion state inside AuditLogContent.
 */
@Composable
private fun AuditLogPanel(
    canUseAudit: Boolean,
    state: AuditState,
    onFilter: (String?) -> Unit,
    onPageChange: (Int) -> Unit,
    onUpgrade: () -> Unit,
    initialSelectedEventId: String? = null,
) {
    val windowSize = LocalWindowSize.current
    // Any state other than Loaded yields an empty list and a null filter, so the selection lookup
    // below finds nothing while loading or after an error.
    val entries = (state as? AuditState.Loaded)?.entries ?: emptyList()
    val actionFilter = (state as? AuditState.Loaded)?.selectedAction
    // On compact screens nothing is preselected, since the selection opens a sheet
    var selectedEventId by remember(initialSelectedEventId) {
        // Because of the remember key, a new initialSelectedEventId resets the selection. The
        // window class is read only at that reset, so a later resize keeps the current value.
        mutableStateOf(if (!windowSize.isCompact) initialSelectedEventId else null)
    }
    // The id is resolved against the current page only. After a page change or reload that drops
    // the entry, selectedEvent becomes null, even though selectedEventId keeps its old value. That
    // closes the compact dialog and passes null to the medium detail panel.
    val selectedEvent = entries.firstOrNull { it.id == selectedEventId }

    Box(Modifier.fillMaxSize().background(PosPalette.Surface)) {
        // Branch order matters. Expanded windows are checked before the license, so on those
        // windows the locked case is handled inside AuditLogContent, which shows the same prompt.
        when {
            windowSize.isExpanded -> AuditLogContent(
                canUseAudit = canUseAudit,
                state = state,
                onFilter = onFilter,
                onPageChange = onPageChange,
                onUpgrade = onUpgrade,
                initialSelectedEventId = initialSelectedEventId,
            )
            // The license check below the expanded branch covers only the compact and medium
            // layouts.
            !canUseAudit -> AuditLockedPanel(onUpgrade)
            windowSize.isCompact -> {
                // Tapping an entry only stores its id. The dialog appears once that id resolves in
                // entries, and dismissing it clears the id.
                AuditCompactLayout(state, actionFilter, onFilter, onPageChange) { event -> selectedEventId = event.id }
                if (selectedEvent != null) {
                    AuditEventDialog(selectedEvent) { selectedEventId = null }
                }
            }
            else -> AuditMediumLayout(state, actionFilter, selectedEvent, onFilter, onPageChange) { event ->
                selectedEventId = event.id
            }
        }
    }
}

/**
 * Centers the upgrade prompt over the full area, with the same texts that AuditLogContent uses for
 * its locked case.
 */
@Composable
private fun AuditLockedPanel(onUpgrade: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        FeatureUpgradePrompt(
            "📋",
            "Bitácora de auditoría",
            "Lleva el registro de quién hizo qué y cuándo: ventas, ajustes, cambios de precio y más. Cada movimiento queda en tu historial.",
            "Disponible en el Plan Solo.",
            "Ver Plan Solo",
            onUpgrade,
        )
    }
}

/**
 * The opt-in is needed for FlowRow, which wraps the filter menu and button onto a new line when
 * the width runs out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AuditLogContent(
    canUseAudit: Boolean,
    state: AuditState,
    onFilter: (String?) -> Unit,
    onPageChange: (Int) -> Unit,
    onUpgrade: () -> Unit,
    initialSelectedEventId: String?,
) {
    // This draft action starts at null and is never read from state.selectedAction. It reaches the
    // view model only when "Filtrar" is pressed.
    var selectedAction by remember { mutableStateOf<String?>(null) }
    var menuExpanded by remember { mutableStateOf(false) }
    // One id serves the whole table, so at most one row is expanded. With row A open, pressing
    // "Ver" on row B sets the id to B and A collapses. Pressing "Ocultar" on B then sets it to
    // null.
    var expandedEventId by remember { mutableStateOf(initialSelectedEventId) }

    // The whole column scrolls, including the title, filters and pagination, rather than only the
    // table.
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState())
    ) {
        if (!canUseAudit) {
            FeatureUpgradePrompt(
                "📋",
                "Bitácora de auditoría",
                "Lleva el registro de quién hizo qué y cuándo: ventas, ajustes, cambios de precio y más. Cada movimiento queda en tu historial.",
                "Disponible en el Plan Solo.",
                "Ver Plan Solo",
                onUpgrade,
            )
            // Returning from the Column lambda skips the title, filters and table, so only the
            // prompt and nothing after it is composed.
            return@Column
        }

        Text(
            "Bitácora de auditoría",
            style = PosTypography.title.copy(color = PosPalette.TextPrimary),
        )
        Spacer(Modifier.height(20.dp))
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterMenu(
                selectedAction = selectedAction,
                expanded = menuExpanded,
                onExpandedChange = { menuExpanded = it },
                onSelect = { selectedAction = it },
            )
            // Sends the draft action through onFilter. AuditLogScreen wraps it in ApplyFilters
            // with the current user id.
            PosButton(text = "Filtrar", onClick = { onFilter(selectedAction) }, style = ButtonStyle.Secondary)
        }
        Spacer(Modifier.height(20.dp))

        // Loading reserves a fixed 200dp area for the spinner, and Error shows the view model's
        // message as an error chip.
        when (state) {
            is AuditState.Loading -> Box(
                Modifier.fillMaxWidth().height(200.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = PosPalette.Accent)
            }
            is AuditState.Error -> StatusChip(text = state.message, tone = StatusTone.Error)
            is AuditState.Loaded -> {
                if (state.entries.isEmpty()) {
                    Box(
                        Modifier.fillMaxWidth().height(120.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "No hay registros de auditoría",
                            style = PosTypography.body.copy(color = PosPalette.TextSecondary),
                        )
                    }
                } else {
                    // Each dto is laid out through the column lambdas. The trailing content lambda
                    // composes AuditEventDetails only for the row whose id equals expandedEventId.
                    DataTable(
                        state.entries,
                        listOf(
                            TableColumn<AuditEventDto>("Fecha", 1.5f, content = { dto ->
                                Text(dto.createdAt, style = PosTypography.body)
                            }),
                            TableColumn<AuditEventDto>("Usuario", 1.5f, content = { dto ->
                                Text(dto.userName, style = PosTypography.body)
                            }),
                            TableColumn<AuditEventDto>("Acción", 2f, content = { dto ->
                                ActionChip(dto.action)
                            }),
                            TableColumn<AuditEventDto>("Entidad", 1f, content = { dto ->
                                Text(dto.entityType, style = PosTypography.body)
                            }),
                            TableColumn<AuditEventDto>("Detalles", 1f, content = { dto ->
                                // Only events that carry data can be expanded
                                if (dto.beforeData != null || dto.afterData != null || dto.ipAddress != null) {
                                    // The label follows the shared id: "Ocultar" on the expanded
                                    // row and "Ver" on every other row.
                                    PosButton(
                                        text = if (expandedEventId == dto.id) "Ocultar" else "Ver",
                                        onClick = {
                                            expandedEventId = if (expandedEventId == dto.id) null else dto.id
                                        },
                                        style = ButtonStyle.Ghost,
                                    )
                                } else {
                                    // Rows with no before data, after data or IP get a dash and no
                                    // button, so expandedEventId can only point at a row that has
                                    // something to show.
                                    Text(
                                        "—",
                                        style = PosTypography.label.copy(color = PosPalette.TextSecondary),
                                    )
                                }
                            }),
                        ),
                        Modifier.fillMaxWidth(),
                        content = { dto ->
                            if (expandedEventId == dto.id) {
                                AuditEventDetails(dto)
                            }
                        },
                    )
                }

                // Paging is hidden when there is one page or none at all.
                if (state.totalPages > 1) {
                    Spacer(Modifier.height(16.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Pages are zero-based. With page 0 and totalPages 3, the label reads
                        // "Pagina 1 de 3", "Anterior" is disabled and "Siguiente" is enabled until
                        // page 2. Only the enabled flags keep the requested page in range, since
                        // the callbacks pass page ± 1 as is.
                        PosButton(
                            text = "< Anterior",
                            onClick = { onPageChange(state.page - 1) },
                            style = ButtonStyle.Secondary,
                            enabled = state.page > 0,
                        )
                        Text(
                            "Pagina ${state.page + 1} de ${state.totalPages}",
                            style = PosTypography.label.copy(color = PosPalette.TextSecondary),
                        )
                        PosButton(
                            text = "Siguiente >",
                            onClick = { onPageChange(state.page + 1) },
                            style = ButtonStyle.Secondary,
                            enabled = state.page < state.totalPages - 1,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Holds no state of its own, because the caller owns both the expanded flag and the selection. The
 * expanded layout stores the pick as a draft, while the list layout passes onFilter straight in as
 * onSelect.
 */
@Composable
private fun FilterMenu(
    selectedAction: String?,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (String?) -> Unit,
) {
    val allLabel = "Todas las acciones"
    // auditActionOptions pairs a filter value with its label. When no value matches, such as a
    // null selection with no null entry, the text falls back to allLabel.
    val current = auditActionOptions.firstOrNull { it.first == selectedAction }?.second ?: allLabel
    Box {
        Row(
            Modifier
                .border(1.dp, PosPalette.Border, RoundedCornerShape(8.dp))
                .background(PosPalette.Surface, RoundedCornerShape(8.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onExpandedChange(true) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                current,
                Modifier.width(180.dp),
                style = PosTypography.body.copy(color = PosPalette.TextPrimary),
            )
            Icon(
                Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = PosPalette.TextSecondary,
            )
        }
        // Picking an option selects it and then closes the menu. Dismissing from outside only
        // closes it and leaves the selection unchanged.
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            auditActionOptions.forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label, style = PosTypography.body) },
                    onClick = {
                        onSelect(value)
                        onExpandedChange(false)
                    },
                )
            }
        }
    }
}

/**
 * The chip tone comes from severityFor applied to the raw action text, which is also shown as the
 * label.
 */
@Composable
private fun ActionChip(label: String) {
    StatusChip(text = label, tone = severityFor(label))
}

/**
 * Shows "Antes" and "Después" only for the data fields that are non-null, each parsed by
 * parseSections into sections. The IP line comes last when present.
 */
@Composable
private fun AuditEventDetails(dto: AuditEventDto) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(PosPalette.SurfaceVariant)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        dto.beforeData?.let { AuditDetailSection("Antes", parseSections(it)) }
        dto.afterData?.let { AuditDetailSection("Después", parseSections(it)) }
        if (dto.ipAddress != null) {
            Text(
                "IP: ${dto.ipAddress}",
                style = PosTypography.caption.copy(color = PosPalette.TextSecondary),
            )
        }
    }
}

@Composable
private fun AuditDetailSection(title: String, sections: List<AuditSection>) {
    // A section may have no title, in which case its fields follow the previous ones with no
    // heading between them.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "$title:",
            style = PosTypography.label.copy(color = PosPalette.TextSecondary),
        )
        sections.forEach { section ->
            section.title?.let { sectionTitle ->
                Text(
                    sectionTitle,
                    Modifier.padding(top = 2.dp),
                    style = PosTypography.label.copy(color = PosPalette.TextPrimary),
                )
            }
            // Each field is one row with its label first and then its value.
            section.fields.forEach { field ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        "${field.label}:",
                        style = PosTypography.label.copy(color = PosPalette.TextSecondary),
                    )
                    // With weight 1f, the value takes the width the label leaves, so long values
                    // wrap inside the row.
                    Text(
                        field.value,
                        Modifier.weight(1f),
                        style = PosTypography.body.copy(color = PosPalette.TextPrimary),
                    )
                }
            }
        }
    }
}

/** Compact window: the filter and the list; a tapped entry opens in a sheet. */
@Composable
private fun AuditCompactLayout(
    state: AuditState,
    actionFilter: String?,
    onFilter: (String?) -> Unit,
    onPageChange: (Int) -> Unit,
    onSelect: (AuditEventDto) -> Unit,
) = AuditEventList(state, actionFilter, null, onFilter, onPageChange, onSelect, Modifier.fillMaxSize())

/** Medium window: the list beside the detail of the selected entry. */
@Composable
private fun AuditMediumLayout(
    state: AuditState,
    actionFilter: String?,
    selectedEvent: AuditEventDto?,
    onFilter: (String?) -> Unit,
    onPageChange: (Int) -> Unit,
    onSelect: (AuditEventDto) -> Unit,
) {
    // Both panes have weight 1f and share the width equally. The selected id goes to the list so
    // it can mark that row.
    Row(Modifier.fillMaxSize()) {
        AuditEventList(state, actionFilter, selectedEvent?.id, onFilter, onPageChange, onSelect, Modifier.weight(1f))
        AuditDetailPanel(selectedEvent, Modifier.weight(1f))
    }
}

/** The action filter applies as soon as an option is picked. */
@Composable
private fun AuditEventList(
    state: AuditState,
    actionFilter: String?,
    selectedId: String?,
    onFilter: (String?) -> Unit,
    onPageChange: (Int) -> Unit,
    onSelect: (AuditEventDto) -> Unit,
    modifier: Modifier,
) {
    // The expanded flag is local to each list instance, so it resets when the layout switches.
    var menuExpanded by remember { mutableStateOf(false) }
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Bitácora de auditoría", style = PosTypography.title.copy(color = PosPalette.TextPrimary))
        // The menu's onSelect is onFilter itself, so picking an option sends the filter at once,
        // with no confirm button as in the expanded layout.
        FilterMenu(actionFilter, menuExpanded, { menuExpanded = it }, onFilter)
        // Loading shows a bare spinner here, with no fixed-height box as in the table layout.
        when (state) {
            is AuditState.Loading -> CircularProgressIndicator(color = PosPalette.Accent)
            is AuditState.Error -> StatusChip(text = state.message, tone = StatusTone.Error)
            is AuditState.Loaded -> {
                // The empty message sits above the LazyColumn, which is still composed with zero
                // items.
                if (state.entries.isEmpty()) {
                    Text("No hay registros de auditoría", style = PosTypography.body.copy(color = PosPalette.TextSecondary))
                }
                // Weight 1f gives the list the height left between the header and the pagination
                // controls.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each index is composed through AuditEventRowWithSelection, which receives
                    // the whole entry list, the selected id and the selection callback.
                    items(state.entries.size, itemContent = { AuditEventRowWithSelection(state.entries, selectedId, onSelect).invoke(this, it) })
                }
                if (state.totalPages > 1) {
                    // PaginationControls receives the zero-based page, the total and two callbacks
                    // that request page - 1 and page + 1.
                    PaginationControls(state.page, state.totalPages, { onPageChange(state.page - 1) }, { onPageChange(state.page + 1) })
                }
            }
        }
    }
}
