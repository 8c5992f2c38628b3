/*
 * Renders the detail view of one audit event in two hosts, a modal bottom sheet and an inline
 * panel, both of which hand the same AuditEventDto to the private AuditEventDetails. That body
 * stacks a header (badge, label, user and entity), a status chip, a two-column metadata grid and,
 * when snapshots exist, before/after change sections. Data flows only downward from the DTO; the
 * only shared state is the highlight border color, and each host creates its own scroll state. The
 * panel also covers the case where nothing is selected by showing a placeholder instead of
 * details.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.theme.EnaroPalette as AppColors
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.shared.api.dto.AuditEventDto

/**
 * Border color drawn only around the highlighted section, which DataChanges uses for the "Después"
 * snapshot.
 */
private val selectedBorderColor = Color(0xFFDBE7FF)

/**
 * The onClose argument selects the variant: when it is non-null the badge shrinks to 44dp instead
 * of 48dp and a close button is added. The caller's modifier goes first in the chain, so scrolling
 * and padding come from the host.
 */
@Composable
private fun AuditEventDetails(
    dto: AuditEventDto,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            ActionBadge(
                dto.action,
                size = if (onClose != null) 44.dp else 48.dp
            )
            // Weight 1f takes all width the badge leaves, which pins the optional close button to
            // the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = labelFor(dto.action),
                    style = AppTypography.subtitle.copy(color = AppColors.Carbon, fontWeight = FontWeight.SemiBold)
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = "${dto.userName} · ${dto.entityType}",
                    style = AppTypography.caption.copy(color = AppColors.Steel)
                )
            }
            // Only AuditEventDialog passes onClose, so the inline panel never shows this button.
            if (onClose != null) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        }
        // The chip shows the raw action string, while the header above shows labelFor's version of
        // the same action.
        StatusChip(dto.action, severityFor(dto.action))
        EventMetadata(dto)
        // An event with neither snapshot skips the "CAMBIOS" heading entirely and ends after the
        // metadata grid.
        if (dto.beforeData != null || dto.afterData != null) {
            Text(
                text = "CAMBIOS",
                style = AppTypography.caption.copy(
                    color = AppColors.Steel,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.5.sp
                )
            )
            DataChanges(dto)
        }
    }
}

/**
 * Each Triple is label, value and a flag that picks the mono style, set only for the timestamp and
 * IP. Fields are laid out two per row: without an IP there are three, so chunked(2) yields rows of
 * 2 and 1; with an IP there are four, giving two full rows.
 */
@Composable
private fun EventMetadata(dto: AuditEventDto) {
    val fields = buildList {
        add(Triple("Fecha y hora", formatTimestamp(dto.createdAt), true))
        add(Triple("Usuario", dto.userName, false))
        add(Triple("Entidad", dto.entityType, false))
        // A null IP drops the field instead of rendering an empty value.
        dto.ipAddress?.let { add(Triple("Dirección IP", it, true)) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        fields.chunked(2).forEach { rowFields ->
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                rowFields.forEach { (label, value, mono) ->
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = label,
                            style = AppTypography.caption.copy(color = AppColors.Steel)
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = value,
                            style = if (mono) {
                                AppTypography.mono.copy(color = AppColors.Carbon)
                            } else {
                                AppTypography.body.copy(color = AppColors.Carbon)
                            }
                        )
                    }
                }
                // Keeps a lone field at half width
                if (rowFields.size == 1) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The "Antes" snapshot is drawn plain and the "Después" one highlighted, in that order. The arrow
 * between them needs both; when only one snapshot exists it appears alone with no arrow.
 */
@Composable
private fun DataChanges(dto: AuditEventDto) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each raw snapshot goes through parseSections before display, and FieldSection receives
        // its List<AuditSection> result.
        dto.beforeData?.let { FieldSection("Antes", parseSections(it), false) }
        if (dto.beforeData != null && dto.afterData != null) {
            Icon(
                imageVector = Icons.Default.ArrowDownward,
                contentDescription = null,
                tint = AppColors.IconTint,
                modifier = Modifier
                    .size(20.dp)
                    .align(Alignment.CenterHorizontally)
            )
        }
        dto.afterData?.let { FieldSection("Después", parseSections(it), true) }
    }
}

/**
 * The highlighted flag changes three things together: the background color, an added 1dp border,
 * and a semibold, darker value style. Background and border share the same 10dp rounded shape, and
 * padding comes after them in the chain, so the content is inset inside both.
 */
@Composable
private fun FieldSection(title: String, fields: List<AuditSection>, highlighted: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (highlighted) AppColors.InfoBg else AppColors.SidebarDivider,
                shape = RoundedCornerShape(10.dp)
            )
            .then(
                if (highlighted) {
                    Modifier.border(
                        width = 1.dp,
                        color = selectedBorderColor,
                        shape = RoundedCornerShape(10.dp)
                    )
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = title,
            style = AppTypography.caption.copy(color = AppColors.Steel, fontWeight = FontWeight.Normal)
        )
        fields.forEach { section ->
            section.title?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 2.dp),
                    style = AppTypography.caption.copy(color = AppColors.Carbon)
                )
            }
            // Each field becomes one "label: value" row.
            section.fields.forEach { f ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("${f.label}:", style = AppTypography.caption.copy(color = AppColors.Steel))
                    // Weight 1f lets a long value take the remaining width and wrap, while the
                    // label keeps its natural width.
                    Text(
                        f.value,
                        modifier = Modifier.weight(1f),
                        style = if (highlighted) {
                            AppTypography.mono.copy(color = AppColors.Carbon, fontWeight = FontWeight.SemiBold)
                        } else {
                            AppTypography.mono.copy(color = AppColors.Steel)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Shows an event in a modal bottom sheet; onDismiss fires for both the sheet's own dismiss request
 * and the close button in the header.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuditEventDialog(
    dto: AuditEventDto,
    onDismiss: () -> Unit
) {
    // With skipPartiallyExpanded set, the sheet opens fully expanded instead of stopping at a
    // partial height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = AppColors.White
    ) {
        // verticalScroll comes before padding, so the padding belongs to the scrolled content and
        // scrolls with it. The top edge gets no padding here.
        AuditEventDetails(
            dto = dto,
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(
                    start = 20.dp,
                    end = 20.dp,
                    bottom = 24.dp
                ),
            onClose = onDismiss
        )
    }
}

/**
 * Inline detail pane where a null dto means no selection yet; both branches fill the given space
 * on a white background.
 */
@Composable
fun AuditDetailPanel(
    dto: AuditEventDto?,
    modifier: Modifier = Modifier
) {
    // Placeholder branch: a centered history icon on a rounded tile, a title and a hint, with the
    // hint width capped at 240dp so it wraps into a narrow centered block.
    if (dto == null) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(AppColors.White)
                .padding(30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(AppColors.SidebarDivider, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.History,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = AppColors.IconTint
                )
            }
            Text(
                "Selecciona un registro",
                modifier = Modifier.padding(top = 12.dp),
                style = AppTypography.subtitle.copy(color = AppColors.Carbon, fontWeight = FontWeight.Medium)
            )
            Text(
                "Elige un registro de la lista para ver su detalle.",
                modifier = Modifier
                    .padding(top = 4.dp)
                    .widthIn(max = 240.dp),
                textAlign = TextAlign.Center,
                style = AppTypography.caption.copy(color = AppColors.Steel)
            )
        }
    } else {
        // Unlike the sheet, the panel passes no onClose, so it gets the 48dp badge and no close
        // button, with 24dp padding on every side inside the scroll.
        AuditEventDetails(
            dto = dto,
            modifier = modifier
                .fillMaxSize()
                .background(AppColors.White)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
        )
    }
}
