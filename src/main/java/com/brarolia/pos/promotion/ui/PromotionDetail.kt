/*
 * Renders the detail panel for one promotion, and a centred placeholder for when none is selected.
 * PromotionDetail builds a single scrolling column: an optional read-only banner, the name and
 * status chip, the scope line, a card with the discount and usage counter, a grid of facts from
 * PromotionInfo, and, for managers, action buttons. Each button only dispatches a PromotionAction
 * to the given store; the delete button also calls the caller's onDelete. The PromotionDto
 * extension functions at the end turn raw fields into display text. Epoch-second dates are shown
 * in the device's default time zone.
 */
package com.brarolia.pos.promotion.ui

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
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Publish
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.ui.components.MessageBanner
import com.brarolia.pos.core.ui.components.Severity
import com.brarolia.pos.core.ui.components.StatusTone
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
    // fillMaxSize comes before verticalScroll, and padding after it, so the padding sits inside
    // the scrolling content and moves with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 22.dp),
    ) {
        // The banner appears only when canManage is false, and the action row at the bottom only
        // when it is true, so the panel shows one of them and never both.
        if (!canManage) {
            MessageBanner("Solo lectura · las promociones las configura el administrador", Icons.Default.Lock, severity = Severity.Info)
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
            // This is the file's own StatusChip, which maps the status string to a label and tone;
            // any string it does not recognise is shown as a draft.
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
            // Any scope other than "CATEGORY" gets the product label, which matches the choices in
            // scopeIcon and targetLabel.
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
            // With large = true the text is 28sp. signedDiscountText puts a minus in front of the
            // discount, so a 15 percent promotion reads "-15%".
            DiscountBadge(dto.signedDiscountText(), large = true)
            // weight(1f) gives the counter the width left over after the badge and the 22dp gap;
            // true turns on its "discount given" line.
            UsageCounter(dto, Modifier.weight(1f), true)
        }
        Spacer(Modifier.height(20.dp))
        PromotionInfo(dto)
        Spacer(Modifier.height(20.dp))
        if (canManage) {
            // Actions: edit when allowed, the transition for the current status, and delete.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // isUsable is true only while currentApplications is 0, so the edit button
                // disappears once any sale has applied the promotion.
                if (dto.isUsable()) {
                    PosButton(
                        "Editar",
                        onClick = { store.dispatch(PromotionAction.EditPromotion(dto)) },
                        style = ButtonStyle.Primary,
                        leadingIcon = PromotionIcons.Edit,
                    )
                }
                // PAUSED and DRAFT both send ChangePromotionStatus with only the id, so this code
                // does not specify the target status. ACTIVE and SCHEDULED send PausePromotion.
                // EXHAUSTED, EXPIRED and any other status get no transition button, which leaves
                // only delete.
                when (dto.status) {
                    "PAUSED" -> PosButton(
                        "Reanudar",
                        onClick = { store.dispatch(PromotionAction.ChangePromotionStatus(dto.id)) },
                        style = ButtonStyle.Secondary,
                        leadingIcon = PromotionIcons.Resume,
                    )
                    "DRAFT" -> PosButton(
                        "Publicar",
                        onClick = { store.dispatch(PromotionAction.ChangePromotionStatus(dto.id)) },
                        style = ButtonStyle.Secondary,
                        leadingIcon = PromotionIcons.Publish,
                    )
                    "ACTIVE", "SCHEDULED" -> PosButton(
                        "Pausar",
                        onClick = { store.dispatch(PromotionAction.PausePromotion(dto.id)) },
                        style = ButtonStyle.Secondary,
                        leadingIcon = PromotionIcons.Pause,
                    )
                }
                // In the same click handler, onDelete runs as soon as dispatch returns. Nothing
                // here reads the outcome of the delete.
                PosButton(
                    "Eliminar",
                    onClick = {
                        store.dispatch(PromotionAction.DeletePromotion(dto.id))
                        onDelete()
                    },
                    style = ButtonStyle.Danger,
                    leadingIcon = PromotionIcons.Delete,
                )
            }
        }
    }
}

/**
 * Lays out three rows of two cells. Any discountType other than "PERCENTAGE" is labelled as a
 * fixed amount.
 */
@Composable
private fun PromotionInfo(dto: PromotionDto) {
    Column {
        InfoRow(
            "Tipo de descuento" to (if (dto.discountType == "PERCENTAGE") "Porcentaje" else "Monto fijo"),
            "Valor" to dto.discountText(),
            accentSecond = true,
        )
        // The end cell shows the date one day before endsAt's local date, whatever the time of
        // day. An end instant on the 15th, at midnight or in the evening, is shown as the 14th.
        InfoRow(
            "Inicio" to formatDate(dto.startsAt),
            "Fin" to formatEndDate(dto.endsAt),
            accentFirst = true,
            accentSecond = true,
        )
        // With no cap, the cell reads "Sin tope" in the plain body style; with a cap, the number
        // uses the accent style.
        InfoRow(
            "Prioridad" to dto.priority.toString(),
            "Tope de usos" to (dto.maxApplications?.toString() ?: "Sin tope"),
            accentFirst = true,
            accentSecond = dto.maxApplications != null,
        )
    }
}

/**
 * Each pair is label to value. Both cells have weight 1f, so the row splits into two equal columns
 * 30dp apart.
 */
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
        InfoCell(first.first, first.second, accentFirst, Modifier.weight(1f))
        InfoCell(second.first, second.second, accentSecond, Modifier.weight(1f))
    }
}

/**
 * Puts a caption label above its value. accent switches only the value's text style, not its
 * colour.
 */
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

/**
 * Takes no promotion data. The title and message defaults can be overridden for other empty
 * situations.
 */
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
            // A 66dp circle tinted mist holds a 30dp offer icon centred inside it.
            Box(
                modifier = Modifier
                    .size(66.dp)
                    .clip(enaroShapes.circle)
                    .background(EnaroPalette.mist),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.LocalOffer,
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
            // widthIn caps the message at 300dp, so long text wraps into a centred block instead
            // of spanning the panel.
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
 * Converts epoch seconds to a date in the device's default zone and drops the time of day.
 * LocalDate.toString gives the ISO year-month-day form.
 */
private fun formatDate(epochSeconds: Long): String =
    Instant.fromEpochSeconds(epochSeconds).toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()

// Shows the day before the end instant as the last day.
private fun formatEndDate(epochSeconds: Long): String =
    Instant.fromEpochSeconds(epochSeconds).toLocalDateTime(TimeZone.currentSystemDefault()).date
        .minus(1, DateTimeUnit.DAY).toString()

/** Icons of the detail's action buttons. */
internal object PromotionIcons {
    // Each icon is a composable slot passed to PosButton as leadingIcon. contentDescription is
    // null, so screen readers rely on the button's label text.
    val Edit: @Composable () -> Unit = { Icon(Icons.Default.Edit, null, Modifier.size(18.dp)) }
    val Resume: @Composable () -> Unit = { Icon(Icons.Default.PlayArrow, null, Modifier.size(18.dp)) }
    val Publish: @Composable () -> Unit = { Icon(Icons.Default.Publish, null, Modifier.size(18.dp)) }
    val Pause: @Composable () -> Unit = { Icon(Icons.Default.Pause, null, Modifier.size(18.dp)) }
    val Delete: @Composable () -> Unit = { Icon(Icons.Default.Delete, null, Modifier.size(18.dp)) }
}

/** Effective status (PromotionStatusResolver name) as a coloured chip. */
@Composable
internal fun StatusChip(status: String) {
    // The else branch covers "DRAFT" and any unexpected string, and both show as "Borrador".
    val (label, tone) = when (status) {
        "ACTIVE" -> "Activa" to StatusTone.Success
        "SCHEDULED" -> "Programada" to StatusTone.Info
        "PAUSED" -> "Pausada" to StatusTone.Warning
        "EXHAUSTED" -> "Agotada" to StatusTone.Error
        "EXPIRED" -> "Vencida" to StatusTone.Neutral
        else -> "Borrador" to StatusTone.Neutral
    }
    // The fully qualified name picks the shared component, which takes a label and a tone, over
    // this same-named wrapper, which takes only a status.
    com.brarolia.pos.core.ui.components.StatusChip(label, tone)
}

@Composable
private fun DiscountBadge(text: String, large: Boolean) {
    // Only the detail card calls this, with large = true, so the 16sp branch is not reached from
    // this file.
    Text(text, color = EnaroPalette.accent, fontWeight = FontWeight.Bold, fontSize = if (large) 28.sp else 16.sp)
}

/** Applications so far against the cap, and the discount given. */
@Composable
private fun UsageCounter(dto: PromotionDto, modifier: Modifier, showDiscount: Boolean) {
    Column(modifier) {
        Text("Usos", color = EnaroPalette.steel, style = EnaroTypography.caption)
        // The count comes first and the cap after a slash only when maxApplications is set: 3 uses
        // with a cap of 10 read "3 / 10", and with no cap just "3".
        Text(dto.currentApplications.toString() + (dto.maxApplications?.let { " / $it" } ?: ""), color = EnaroPalette.carbon, style = EnaroTypography.value)
        if (showDiscount) {
            // currentDiscountCents is already in cents and is formatted as currency directly.
            Text("Descuento otorgado " + MoneyFormatter.formatCents(dto.currentDiscountCents), color = EnaroPalette.steel, style = EnaroTypography.caption)
        }
    }
}

/**
 * Any scope other than "CATEGORY" gets the product icon.
 */
internal fun PromotionDto.scopeIcon(): ImageVector = if (scope == "CATEGORY") Icons.Default.Category else Icons.Default.Inventory2

/**
 * The name is chosen by scope; if that name is null, a dash is shown instead.
 */
internal fun PromotionDto.targetLabel(): String = (if (scope == "CATEGORY") categoryName else productName) ?: "—"

/** "15%" for a percentage, "$5.00" for a fixed amount per unit. */
internal fun PromotionDto.discountText(): String =
    if (discountType == "PERCENTAGE") MoneyFormatter.formatCompact(discountValue) + "%"
    else MoneyFormatter.formatCents(Math.round(discountValue * 100))

/**
 * discountText treats discountValue as a percentage or as whole currency units. For a fixed
 * amount, 5.0 becomes Math.round(500.0), which is 500 cents. A half cent rounds up, so 0.125
 * becomes 13 cents. A 15 percentage goes through formatCompact and gets a "%" suffix. This
 * function adds the leading minus to either form.
 */
internal fun PromotionDto.signedDiscountText(): String = "-" + discountText()

/** A promotion can be edited until a sale applies it. */
internal fun PromotionDto.isUsable(): Boolean = currentApplications == 0
