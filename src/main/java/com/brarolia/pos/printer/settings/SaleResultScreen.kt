/*
 * Renders the confirmation shown after a sale is recorded, with the folio, the charged total, a
 * list of follow-up actions and a button to keep selling. showSaleResult turns the
 * PostSaleDecision flags into PostSaleAction entries and then picks a layout by window size.
 * Compact windows get showActionList inside the app's own PosDialog. Other windows get a Compose
 * Dialog card with keyboard shortcuts and initial focus on the continue button. Both layouts share
 * showTotals and showActionItem, and dismissing either one calls onContinue, just like the
 * continue button.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Print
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.LimitInfoCard
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.Dialog as PosDialog
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.postsale.PostSaleDecision

/**
 * Builds the post-sale dialog from the decision flags, connectivity and per-channel loading state;
 * onUpgrade left null hides the upgrade card in both layouts.
 */
@Composable
fun showSaleResult(
    title: String,
    amount: Long,
    decision: PostSaleDecision,
    isOnline: Boolean,
    emailLoading: Boolean,
    whatsAppLoading: Boolean,
    onPrint: () -> Unit,
    onDrawer: () -> Unit,
    onEmail: () -> Unit,
    onWhatsApp: () -> Unit,
    onContinue: () -> Unit,
    onUpgrade: (() -> Unit)? = null
) {
    // Entries keep a fixed order (print, drawer, email, WhatsApp) and only flagged ones are added;
    // if every flag is false the list is empty and only the totals, hints and continue button
    // remain.
    val actions = buildList {
        if (decision.showPrint) add(
            PostSaleAction("Imprimir ticket", Icons.Default.Print, true, false, "F3", onPrint)
        )
        if (decision.showDrawer) add(
            PostSaleAction("Abrir cajón", Icons.Default.PointOfSale, true, false, null, onDrawer)
        )
        // The email and WhatsApp entries take isOnline and their own loading flag, so they gray
        // out offline and show a spinner while a send is in flight; print and drawer are passed
        // true and false there.
        if (decision.showEmail) add(
            PostSaleAction("Enviar por correo", Icons.Default.Email, isOnline, emailLoading, null, onEmail)
        )
        if (decision.showWhatsApp) add(
            PostSaleAction(
                "Enviar por WhatsApp",
                Icons.AutoMirrored.Filled.Send,
                isOnline,
                whatsAppLoading,
                null,
                onWhatsApp
            )
        )
    }
    // True only when offline and at least one sending channel is shown. For example,
    // isOnline=false with showEmail=true gives true, while isOnline=false with both send flags
    // false gives false, so the hint never appears when nothing needs the network.
    val offlineError = !isOnline && (decision.showEmail || decision.showWhatsApp)
    // Returning right after the compact layout keeps the wide Dialog below from also composing;
    // the compact path has no F3 or Enter handling and no initial focus.
    if (LocalWindowSizeClass.current.isCompact) {
        showActionList(title, amount, actions, offlineError, onContinue, onUpgrade)
        return
    }
    // Remembered so the same requester survives recomposition and stays the one attached to the
    // continue button when the effect below asks for focus.
    val focusRequester = remember { FocusRequester() }
    // Turning off the platform default width lets the card's 0.55 width fraction apply to the
    // whole window instead of the standard dialog width.
    Dialog(
        onDismissRequest = onContinue,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Preview key events reach this handler before focused children, so these shortcuts work
        // whichever action row or button has focus. Only KeyDown is matched, so one press fires
        // once and not again on key up.
        Card(
            modifier = Modifier.fillMaxWidth(0.55f).onPreviewKeyEvent { event ->
                // Confirm/escape keys close the dialog like the continue button
                if (event.type == KeyEventType.KeyDown &&
                    (event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.Escape)
                ) {
                    // Returning true consumes the key, so a focused continue button does not also
                    // handle the same Enter and call onContinue twice.
                    onContinue()
                    true
                } else if (event.type == KeyEventType.KeyDown && event.key == Key.F3 && decision.showPrint) {
                    // F3 triggers printing only when the print action is listed, matching the "F3"
                    // shortcut label shown on that row; otherwise it falls through unconsumed.
                    onPrint()
                    true
                } else {
                    // Unhandled keys such as Tab return false, so they still reach children for
                    // focus movement.
                    false
                }
            },
            shape = ThemeShapes.dialogShape,
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 16.dp)
        ) {
            Column(Modifier.fillMaxWidth().padding(24.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(PosPalette.SuccessBackground),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = PosPalette.Success)
                    }
                    Text("Venta registrada", fontWeight = FontWeight.SemiBold, style = PosTypography.getTitleTextStyle())
                }
                Spacer(Modifier.height(18.dp))
                // The wide layout uses 20sp and 26sp, while the compact list uses 17sp and 22sp.
                showTotals(title, amount, 20.sp, 26.sp)
                Spacer(Modifier.height(18.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // isPrimary is left at false here, so rows show their shortcut text (only
                    // print has one) at 14sp instead of a trailing arrow.
                    actions.forEach { action -> showActionItem(action) }
                }
                if (offlineError) {
                    Spacer(Modifier.height(10.dp))
                    Text("Se requiere internet para enviar el ticket", color = PosPalette.Steel, style = PosTypography.getLabelTextStyle())
                }
                // The upgrade card is shown whenever a callback is supplied, no matter which
                // actions are listed.
                if (onUpgrade != null) {
                    Spacer(Modifier.height(12.dp))
                    LimitInfoCard("📨", "¡Con Plan Solo envías tu ticket por email y WhatsApp!", "", "Ver Plan Solo por $249 al mes", onUpgrade)
                }
                Spacer(Modifier.height(18.dp))
                PosButton(
                    "Continuar vendiendo",
                    onClick = onContinue,
                    modifier = Modifier.fillMaxWidth().height(52.dp).focusRequester(focusRequester),
                    style = ButtonStyle.Primary
                )
                // LaunchedEffect(Unit) runs once when the dialog enters composition, after the
                // button's focusRequester modifier is attached, so Enter and Escape reach the
                // card's handler from the start.
                LaunchedEffect(Unit) {
                    focusRequester.requestFocus()
                }
            }
        }
    }
}

/**
 * Lays out a two-sided summary bar: the folio label and title on the left, and the right-aligned
 * total formatted by MoneyFormatter.formatCents, with both columns aligned to the bottom so the
 * differently sized values share a baseline area. Callers choose the font sizes of the two values.
 */
@Composable
private fun showTotals(title: String, total: Long, titleFontSize: TextUnit, totalFontSize: TextUnit) {
    Row(
        Modifier.fillMaxWidth().clip(ThemeShapes.defaultShapes).background(PosPalette.SummaryBackground)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        Column {
            Text("Folio", color = PosPalette.Steel, fontSize = 12.sp, style = PosTypography.getLabelTextStyle())
            Spacer(Modifier.height(3.dp))
            Text(title, fontSize = titleFontSize, fontWeight = FontWeight.Medium, style = PosTypography.getValueTextStyle())
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("Total cobrado", color = PosPalette.Steel, fontSize = 12.sp, style = PosTypography.getLabelTextStyle())
            Spacer(Modifier.height(3.dp))
            Text(
                MoneyFormatter.formatCents(total),
                color = PosPalette.Primary,
                fontSize = totalFontSize,
                fontWeight = FontWeight.Bold,
                style = PosTypography.getAmountTextStyle()
            )
        }
    }
}

@Composable
private fun showActionItem(action: PostSaleAction, isPrimary: Boolean = false) {
    // clip comes before border and clickable so the border and ripple follow the shape. padding
    // comes last so the whole 56dp row, padding included, takes clicks.
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).clip(ThemeShapes.defaultShapes)
            .border(1.dp, PosPalette.Border, ThemeShapes.defaultShapes)
            .alpha(if (action.enabled) 1.0f else 0.5f)
            .clickable(enabled = action.enabled && !action.loading, onClick = action.onClick)
            .semantics { if (!action.enabled) disabled() }
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner takes the icon's 20dp slot, so the label does not shift while loading.
        if (action.loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = PosPalette.Primary, strokeWidth = 2.dp)
        } else {
            Icon(imageVector = action.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = PosPalette.Primary)
        }
        Text(
            action.label,
            modifier = Modifier.weight(1f),
            fontSize = if (isPrimary) 15.sp else 14.sp,
            fontWeight = FontWeight.Medium,
            style = PosTypography.getBodyTextStyle()
        )
        // Primary rows always show the arrow and never the shortcut, even when one is set;
        // non-primary rows show the shortcut only when it is non-null.
        if (isPrimary) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = PosPalette.Steel)
        } else if (action.shortcut != null) {
            Text(action.shortcut, color = PosPalette.Steel, fontSize = 11.sp, style = PosTypography.getCaptionTextStyle())
        }
    }
}

/**
 * Compact variant: it shows the same header, totals, hints and upgrade card as the wide dialog,
 * but with a fixed continue footer supplied to PosDialog and every row rendered as primary.
 * needsInternet receives the offlineError computed by the caller.
 */
@Composable
private fun showActionList(title: String, amount: Long, actions: List<PostSaleAction>, needsInternet: Boolean, onContinue: () -> Unit, onUpgrade: (() -> Unit)?) {
    PosDialog(
        onDismiss = onContinue,
        widthFraction = 0.9f,
        footer = {
            PosButton("Continuar vendiendo", onClick = onContinue, modifier = Modifier.fillMaxWidth().height(52.dp), style = ButtonStyle.Primary)
        }
    ) {
        Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(38.dp).clip(CircleShape).background(PosPalette.SuccessBackground),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = PosPalette.Success)
                }
                Text("Venta registrada", fontWeight = FontWeight.SemiBold, style = PosTypography.getTitleTextStyle())
            }
            Spacer(Modifier.height(14.dp))
            showTotals(title, amount, 17.sp, 22.sp)
            Spacer(Modifier.height(14.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every row here gets isPrimary=true, so the print row's "F3" label is hidden on
                // compact screens, where there is no key handler to honor it.
                actions.forEach { action -> showActionItem(action, isPrimary = true) }
            }
            // Shown only when the caller found a send channel listed while offline.
            if (needsInternet) {
                Spacer(Modifier.height(10.dp))
                Text("Se requiere internet para enviar el ticket", color = PosPalette.Steel, style = PosTypography.getLabelTextStyle())
            }
            if (onUpgrade != null) {
                Spacer(Modifier.height(12.dp))
                LimitInfoCard("📨", "¡Con Plan Solo envías tu ticket por email y WhatsApp!", "", "Ver Plan Solo por $249 al mes", onUpgrade)
            }
        }
    }
}
