/*
 * Compose building blocks for plan-limit and upgrade prompts: a usage bar, small PRO and Solo
 * badges, two informational cards and two modal prompts. The product-limit prompt reads
 * LocalWindowSizeClass and shows the same LimitDialogContent either in a full-width modal bottom
 * sheet or in a centered Dialog. The user-limit prompt always wraps UserLimitBody in a Dialog.
 * Both prompt bodies draw a dark header with a close glyph, a two-column plan comparison using
 * SoloBadge, and a DualButton, and every dismiss path leads to the caller's onDismiss. Apart from
 * the remembered sheet state, none of these composables keeps state, so the caller shows and hides
 * a prompt by composing it or not.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import kotlin.ranges.coerceIn

/**
 * Used only for the message text of LimitInfoCard.
 */
private val SubtitleColor = Color(0xFF1D4ED8)


/**
 * Barra de uso con color semáforo según el porcentaje (primary, warning desde
 * el 80 % y danger al llenarse) y, si hay etiqueta, el texto "X / Y".
 */
@Composable
fun UsageMeter(
    used: Int,
    limit: Int,
    label: String? = null,
    modifier: Modifier = Modifier
) {
    // Guarding limit <= 0 avoids a division by zero and treats a missing or non-positive limit as
    // an empty bar. Otherwise the ratio is clamped to 0..1, so used = 12 with limit = 10 gives
    // 1.2, clamped to 1f (a full bar), and a negative used gives 0f.
    val fraction = if (limit <= 0) 0f else (used.toFloat() / limit).coerceIn(0f, 1f)
    // Conditions are checked from the top: 8 of 10 gives 0.8 and lands on warning, 7 of 10 gives
    // 0.7 and stays primary, and only a full or clamped 1f reaches danger.
    val color = when {
        fraction >= 1f -> AppPalette.danger
        fraction >= 0.8f -> AppPalette.warning
        else -> AppPalette.primary
    }
    Column(modifier = modifier) {
        // Without a label, the header row and its 6.dp spacer are skipped, leaving only the bar.
        if (label != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(label, fontSize = 12.sp, color = AppPalette.steel)
                // The count shows the raw arguments rather than the clamped fraction, so an
                // overrun reads as "12 / 10". It takes the bar colour only from 0.8 upward and
                // stays carbon below that.
                Text(
                    "$used / $limit",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (fraction >= 0.8f) color else AppPalette.carbon
                )
            }
            Spacer(Modifier.height(6.dp))
        }
        // Barra
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(PillShape)
                .background(AppPalette.border)
        ) {
            // The fill sits inside the track at fillMaxWidth(fraction). At 0f only the
            // border-coloured track shows, and at 1f the fill covers the track completely.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .height(6.dp)
                    .clip(PillShape)
                    .background(color)
            )
        }
    }
}

/** Forma de cápsula. */
private val PillShape = androidx.compose.foundation.shape.RoundedCornerShape(9999.dp)

/**
 * Etiqueta mínima de "PRO": cápsula warning con letras blancas.
 */
@Composable
fun ProBadge(modifier: Modifier = Modifier) {
    // Clip comes before background so the warning fill follows the 4.dp corners. The padding comes
    // after so it lies inside the coloured area.
    Text(
        "PRO",
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(AppPalette.warning)
            .padding(horizontal = 4.dp, vertical = 1.dp),
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        color = Color.White
    )
}

/** Chip "Solo": cápsula con fondo warningBg, borde warning y texto warningText. */
@Composable
private fun SoloBadge(modifier: Modifier = Modifier) {
    // Private, and used only in the PLAN SOLO headers of the two limit prompts. The border uses
    // the same PillShape as the clip, so the outline and the fill share one capsule outline.
    Text(
        "Solo",
        modifier = modifier
            .clip(PillShape)
            .background(AppPalette.warningBg)
            .border(1.dp, AppPalette.warning, PillShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
        color = AppPalette.warningText
    )
}

/**
 * Tarjeta informativa azul con borde: icono a la izquierda y, a su lado,
 * título, texto y botón de acción.
 */
@Composable
fun LimitInfoCard(
    icon: String,
    title: String,
    message: String,
    ctaText: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The icon is an emoji drawn at 20.sp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(AppPalette.infoBg)
            .border(1.dp, AppPalette.infoBorder, RoundedCornerShape(8.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(icon, fontSize = 20.sp)
        // weight(1f) gives the text column all the width left after the icon and the 14.dp gap, so
        // long titles and messages wrap instead of pushing the icon aside.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = AppPalette.carbon)
            Spacer(Modifier.height(4.dp))
            Text(message, fontSize = 12.sp, lineHeight = 18.sp, color = SubtitleColor)
            Spacer(Modifier.height(12.dp))
            // onAction fires only from this button; the card itself has no click handler.
            PosButton(ctaText, onAction, style = ButtonStyle.Primary)
        }
    }
}

/**
 * Bloque centrado: icono en caja redondeada, título, descripción, nota
 * opcional (solo si no está en blanco) y botón de acción.
 */
@Composable
fun PlanInfoCard(
    title: String,
    subtitle: String,
    value: String,
    detail: String,
    note: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The parameters fill slots by position, not by what their names suggest. title is drawn
    // inside the 56.dp icon box, subtitle is the bold heading, value is the centered body text,
    // detail is the optional extra line, and note becomes the button label.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(AppPalette.warningBg),
            contentAlignment = Alignment.Center
        ) {
            // The title is set at 24.sp inside a fixed 56.dp box, so only a glyph or a very short
            // string fits the space.
            Text(title, fontSize = 24.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text(subtitle, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = AppPalette.carbon)
        Spacer(Modifier.height(8.dp))
        // widthIn(max = 380.dp) caps the line length of the centered text on wide screens while
        // still letting it shrink on narrow ones.
        Text(
            value,
            modifier = Modifier.widthIn(max = 380.dp),
            fontSize = 13.sp,
            color = AppPalette.steel,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
        // Because the check is isNotBlank, an empty or whitespace-only detail removes both the
        // text and its 6.dp spacer.
        if (detail.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(detail, fontSize = 12.sp, color = AppPalette.steel)
        }
        Spacer(Modifier.height(20.dp))
        // onClick is wired only to this button.
        PosButton(note, onClick, style = ButtonStyle.Primary)
    }
}

/**
 * Contenido del aviso de límite de productos. Con [fullWidth] ocupa todo el
 * ancho (bottom sheet); si no, es una tarjeta redondeada de hasta 460.dp.
 */
@Composable
private fun LimitDialogContent(
    limit: Int,
    title: String,
    onDismiss: () -> Unit,
    onUpgrade: () -> Unit,
    fullWidth: Boolean = false
) {
    // In the full-width case there is no clip, so the surrounding bottom sheet decides the
    // corners. In the dialog case, clip comes before background so the white fill is rounded, and
    // widthIn caps the card at 460.dp.
    val diagModifier = if (fullWidth) Modifier.fillMaxWidth().background(AppPalette.white)
        else Modifier.clip(RoundedCornerShape(10.dp)).background(AppPalette.white).widthIn(max = 460.dp)
    Column(modifier = diagModifier) {
        // Cabecera con botón de cerrar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppPalette.carbon)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Límite alcanzado", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            // The close glyph is one of several routes to onDismiss, alongside the Ahora no button
            // and the host's own dismiss request.
            Text(
                "✕",
                modifier = Modifier.clickable(onClick = onDismiss),
                fontSize = 16.sp,
                color = Color(0xFF94A3B8)
            )
        }
        Column(modifier = Modifier.padding(24.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(AppPalette.warningBg),
                    contentAlignment = Alignment.Center
                ) {
                    Text("📦", fontSize = 20.sp)
                }
                Column {
                    // limit is interpolated into the heading, the description and the PLAN ACTUAL
                    // list, so with limit = 50 all three say 50 productos.
                    Text(
                        "Llevas $limit productos",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = AppPalette.carbon
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "El plan gratuito incluye hasta $limit productos. Si tu negocio está creciendo, el Plan Solo te da catálogo ilimitado y sin límites de usuarios.",
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                        color = AppPalette.steel
                    )
                }
            }
            Spacer(Modifier.height(20.dp))

            // Comparativa (PLAN ACTUAL / PLAN SOLO)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(AppPalette.panel)
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Both columns use weight(1f), so the current plan and Plan Solo split the panel
                // width evenly after the 10.dp gap.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "PLAN ACTUAL",
                        color = AppPalette.steel,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp
                    )
                    Spacer(Modifier.height(4.dp))
                    // Current-plan items get a dash prefix in steel, while the Solo items below
                    // get a check mark in carbon; this sets the two columns apart.
                    listOf(
                        "$limit productos",
                        "1 usuario",
                        "1 caja"
                    ).forEach { item ->
                        Text("—  $item", color = AppPalette.steel, fontSize = 12.sp)
                    }
                }
                Column(modifier = Modifier.weight(1f)) {
                    // Encabezado "PLAN SOLO" con chip
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "PLAN SOLO",
                            color = AppPalette.primary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.5.sp
                        )
                        SoloBadge()
                    }
                    Spacer(Modifier.height(4.dp))
                    listOf(
                        "Productos ilimitados",
                        "Usuarios ilimitados",
                        "1 caja + 1 monitor + reportes"
                    ).forEach { item ->
                        Text("✓  $item", color = AppPalette.carbon, fontSize = 12.sp)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // title is appended to the primary label, so title = "Mensual" produces "Ver Plan Solo
            // — Mensual". The secondary button reuses onDismiss.
            DualButton(
                "Ver Plan Solo — $title",
                onUpgrade,
                secondaryText = "Ahora no",
                onSecondary = onDismiss
            )
        }
    }
}

/**
 * Aviso de límite de productos: en pantallas compactas se muestra como
 * bottom sheet a todo el ancho y en las demás como diálogo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LimitReachedDialog(
    limit: Int,
    title: String,
    onDismiss: () -> Unit,
    onUpgrade: () -> Unit
) {
    // The size class comes from the composition local, so if the provided value changes, the next
    // recomposition switches between the sheet and the dialog.
    if (LocalWindowSizeClass.current.isCompact) {
        // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping
        // half-expanded, so the comparison and both buttons are visible at once.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Swiping the sheet away or tapping the scrim calls onDismiss. The sheet only goes away
        // for good when the caller stops composing LimitReachedDialog.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            containerColor = AppPalette.white
        ) {
            // fullWidth = true drops the 460.dp cap and the rounded clip, so the content spans the
            // whole sheet.
            LimitDialogContent(limit, title, onDismiss, onUpgrade, fullWidth = true)
        }
    } else {
        // On non-compact windows the same content appears as a centered card capped at 460.dp. A
        // back press or a tap outside the card also calls onDismiss.
        Dialog(onDismissRequest = onDismiss) {
            LimitDialogContent(limit, title, onDismiss, onUpgrade)
        }
    }
}

/**
 * Contenido del diálogo de límite de usuarios: cabecera con cerrar, icono,
 * comparativa Plan Actual / Plan Solo y botones "Ver Plan Solo" + "Ahora no".
 */
@Composable
private fun UserLimitBody(
    title: String,
    onDismiss: () -> Unit,
    onUpgrade: () -> Unit
) {
    // This body has only the dialog layout: rounded, white and at most 460.dp wide. It has no
    // full-width variant because UserLimitDialog never places it in a sheet.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(AppPalette.white)
            .widthIn(max = 460.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppPalette.carbon)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Tu equipo está creciendo", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            // As in the product prompt, tapping the close glyph calls the same onDismiss as the
            // Ahora no button.
            Text(
                "✕",
                modifier = Modifier.clickable(onClick = onDismiss),
                fontSize = 16.sp,
                color = Color(0xFF94A3B8)
            )
        }
        Column(modifier = Modifier.padding(24.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(AppPalette.warningBg),
                    contentAlignment = Alignment.Center
                ) {
                    Text("👥", fontSize = 20.sp)
                }
                Column {
                    Text(
                        "Suma a tu equipo",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = AppPalette.carbon
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "El plan gratuito incluye 1 usuario. Con el Plan Solo das acceso a todo tu equipo: cada quien con su propio rol y contraseña, sin límites.",
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                        color = AppPalette.steel
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // Grid Plan Actual vs Plan Solo
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(AppPalette.panel)
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Columna izquierda: plan actual (steel)
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "PLAN ACTUAL",
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp,
                        color = AppPalette.steel
                    )
                    Spacer(Modifier.height(4.dp))
                    // The current-plan column lists two items against three on the Solo side, so
                    // the left column ends one line earlier.
                    listOf(
                        "1 usuario",
                        "1 caja"
                    ).forEach { item ->
                        Text("—  $item", color = AppPalette.steel, fontSize = 12.sp)
                    }
                }
                // Columna derecha: plan Solo (carbón)
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "PLAN SOLO",
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.5.sp,
                            color = AppPalette.primary
                        )
                        SoloBadge()
                    }
                    Spacer(Modifier.height(4.dp))
                    listOf(
                        "Usuarios ilimitados",
                        "Roles y permisos",
                        "1 caja + 1 monitor + reportes"
                    ).forEach { item ->
                        Text("✓  $item", color = AppPalette.carbon, fontSize = 12.sp)
                    }
                }
            }
            // title is appended to the primary label, and Ahora no shares onDismiss with the close
            // glyph and the dialog's dismiss request.
            Spacer(Modifier.height(20.dp))
            // Botones
            DualButton(
                "Ver Plan Solo — $title",
                onUpgrade,
                secondaryText = "Ahora no",
                onSecondary = onDismiss
            )
        }
    }
}

/**
 * Diálogo modal que invita a pasar al Plan Solo cuando se alcanza el límite
 * de usuarios del plan.
 */
@Composable
fun UserLimitDialog(
    title: String,
    onDismiss: () -> Unit,
    onUpgrade: () -> Unit
) {
    // Unlike LimitReachedDialog, this prompt ignores the window size class and is a Dialog on
    // every screen. It is dismissed by a back press, a tap outside, the close glyph or Ahora no,
    // and each of these calls onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        UserLimitBody(title, onDismiss, onUpgrade)
    }
}
