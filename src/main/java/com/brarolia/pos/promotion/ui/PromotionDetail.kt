package com.brarolia.pos.promotion.ui

import androidx.compose.c.a.b.O
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.core.theme.ThemeShapes as enaroShapes
import com.brarolia.pos.promotion.editor.PromotionStore
import com.brarolia.pos.promotion.editor.PromotionStore.PromotionAction
import com.brarolia.pos.shared.api.dto.PromotionDto
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

// Detail panel of a selected promotion, plus the empty state shown when none is selected.

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PromotionDetail(
    dto: PromotionDto,
    canManage: Boolean,
    store: PromotionStore,
    modifier: Modifier = Modifier,
    onDelete: () -> Unit = {},
) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it rather than staying fixed.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 22.dp),
    ) {
        // The read-only notice and the action row below are mutually exclusive, both keyed on
        // canManage.
        if (!canManage) {
            ReadOnlyNotice("Solo lectura · las promociones las configura el administrador")
            Spacer(Modifier.height(18.dp))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                dto.name,
                color = EnaroPalette.carbon,
                style = EnaroTypography.heading.copy(fontWeight = FontWeight.W600),
            )
            StatusChip(dto.status)
        }
        Spacer(Modifier.height(6.dp))
        // Scope + target
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                dto.scopeIcon(),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = EnaroPalette.steel,
            )
            // Every scope other than "CATEGORY", including unexpected values, is labelled as a
            // product.
            Text(
                if (dto.scope == "CATEGORY") "Categoría · ${dto.targetLabel()}"
                else "Producto · ${dto.targetLabel()}",
                color = EnaroPalette.steel,
                style = EnaroTypography.body,
            )
        }
        Spacer(Modifier.height(18.dp))
        // Discount value next to the usage counter
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(enaroShapes.card)
                .background(EnaroPalette.mist)
                .padding(horizontal = 22.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DiscountBadge(dto.signedDiscountText(), large = true)
            // The weight lets the usage counter take all width left after the badge and the 22.dp
            // gap.
            UsageCounter(dto, Modifier.weight(1f), true)
        }
        Spacer(Modifier.height(20.dp))
        PromotionInfo(dto)
        Spacer(Modifier.height(20.dp))
        // Without manage rights no action is rendered, so the store receives no dispatches from
        // this panel.
        if (canManage) {
            // Actions: edit when allowed, the transition for the current status, and delete.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Editing is offered only when isUsable() holds. Status and delete buttons do not
                // depend on it.
                if (dto.isUsable()) {
                    PosButton(
                        "Editar",
                        onClick = { store.dispatch(PromotionAction.EditPromotion(dto)) },
                        style = ButtonStyle.Primary,
                        icon = PromotionIcons.Edit,
                    )
                }
                // The status is a plain string, so this `when` is a statement and has no else. Any
                // status besides these four gets no transition button. PAUSED and DRAFT dispatch
                // the same ChangePromotionStatus action, only labelled differently. ACTIVE and
                // SCHEDULED both pause.
                when (dto.status) {
                    "PAUSED" -> PosButton(
                        "Reanudar",
                        onClick = { store.dispatch(PromotionAction.ChangePromotionStatus(dto.id)) },
                        style = ButtonStyle.Secondary,
                        icon = PromotionIcons.Resume,
                    )
                    "DRAFT" -> PosButton(
                        "Publicar",
                        onClick = { store.dispatch(PromotionAction.ChangePromotionStatus(dto.id)) },
                        style = ButtonStyle.Secondary,
                        icon = PromotionIcons.Publish,
                    )
                    "ACTIVE", "SCHEDULED" -> PosButton(
                        "Pausar",
                        onClick = { store.dispatch(PromotionAction.PausePromotion(dto.id)) },
                        style = ButtonStyle.Secondary,
                        icon = PromotionIcons.Pause,
                    )
                }
                // onDelete runs right after dispatch in the same click, without checking any
                // outcome of the delete action.
                PosButton(
                    "Eliminar",
                    onClick = {
                        store.dispatch(PromotionAction.DeletePromotion(dto.id))
                        onDelete()
                    },
                    style = ButtonStyle.Danger,
                    icon = PromotionIcons.Delete,
                )
            }
        }
    }
}

@Composable
private fun PromotionInfo(dto: PromotionDto) {
    Column {
        // Any discountType other than "PERCENTAGE" is labelled as a fixed amount.
        InfoRow(
            "Tipo de descuento" to (if (dto.discountType == "PERCENTAGE") "Porcentaje" else "Monto fijo"),
            "Valor" to dto.discountText(),
            accentSecond = true,
        )
        InfoRow(
            "Inicio" to formatDate(dto.startsAt),
            "Fin" to formatEndDate(dto.endsAt),
            accentFirst = true,
            accentSecond = true,
        )
        // A null maxApplications means no cap. It shows as "Sin tope" and is not accented.
        InfoRow(
            "Prioridad" to dto.priority.toString(),
            "Tope de usos" to (dto.maxApplications?.toString() ?: "Sin tope"),
            accentFirst = true,
            accentSecond = dto.maxApplications != null,
        )
    }
}

@Composable
private fun InfoRow(
    first: Pair<String, String>,
    second: Pair<String, String>,
    accentFirst: Boolean = false,
    accentSecond: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(30.dp),
    ) {
        // Equal weights split the row width, minus the 30.dp gap, into two equal halves whatever
        // the text lengths.
        InfoCell(first.first, first.second, accentFirst, Modifier.weight(1f))
        InfoCell(second.first, second.second, accentSecond, Modifier.weight(1f))
    }
}

@Composable
private fun InfoCell(
    label: String,
    value: String,
    accent: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Text(label, color = EnaroPalette.steel, style = EnaroTypography.caption)
        Spacer(Modifier.height(3.dp))
        Text(
            value,
            color = EnaroPalette.carbon,
            style = if (accent) EnaroTypography.value else EnaroTypography.body,
        )
    }
}

@Composable
fun PromotionDetailEmpty(
    title: String = "Selecciona o crea una promoción",
    message: String = "El detalle aparecerá aquí cuando elijas una promoción de la lista o crees una nueva.",
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize().padding(40.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(66.dp)
                    .clip(enaroShapes.circle)
                    .background(EnaroPalette.mist),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    O.a(Icons.Default),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = EnaroPalette.steel,
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                title,
                color = EnaroPalette.carbon,
                textAlign = TextAlign.Center,
                style = EnaroTypography.subtitle,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                message,
                modifier = Modifier.widthIn(max = 300.dp),
                color = EnaroPalette.steel,
                textAlign = TextAlign.Center,
                style = EnaroTypography.caption,
            )
        }
    }
}

/**
 * Uses the device's current zone, so one stored instant can show a different date on devices in
 * other zones. LocalDate.toString gives ISO form, year-month-day.
 */
private fun formatDate(epochSeconds: Long): String =
    Instant.fromEpochSeconds(epochSeconds).toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()

// Shows the day before the end instant as the last day.
private fun formatEndDate(epochSeconds: Long): String =
    Instant.fromEpochSeconds(epochSeconds).toLocalDateTime(TimeZone.currentSystemDefault()).date
        .minus(1, DateTimeUnit.DAY).toString()
