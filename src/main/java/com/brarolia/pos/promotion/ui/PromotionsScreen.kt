/*
 * Shows promotions as a fixed 380dp list pane beside a detail pane that fills the rest of the
 * width. Data comes from PromotionStore's state flow. The chosen promotion is only local UI state,
 * kept as an id and looked up again on each composition. The right pane shows the open editor form
 * first, then the chosen promotion, then an empty placeholder. Changes go back to the store,
 * either through dispatch or by handing the store to the child views. Store errors and notices
 * appear in a snackbar.
 */
package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.access2.currentPermissions
import com.brarolia.pos.core.access2.hasPermission
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.promotion.editor.PromotionStore
import com.brarolia.pos.promotion.editor.PromotionStore.PromotionAction
import com.brarolia.pos.shared.api.dto.PromotionDto
import com.brarolia.pos.shared.api.rbac.Permission
import org.koin.compose.koinInject

/** Promotions: the list beside the chosen promotion's detail, or the editor while one is open. */
@Composable
fun PromotionsScreen(store: PromotionStore = koinInject()) {
    // collectAsState recomposes the screen on every state emission from the store.
    val state by store.state.collectAsState()
    // Permissions are checked on each composition. The result gates the "Nueva" button and is
    // passed on to the detail pane.
    val canManage = hasPermission(currentPermissions(), Permission.CATALOG_WRITE)
    // The selection lives only while the screen stays in composition, and it resets to nothing
    // when the screen is left.
    var selectedId by remember { mutableStateOf<String?>(null) }
    val snackbar = remember { SnackbarHostState() }
    // Keyed on Unit, this runs once each time the screen enters composition.
    LaunchedEffect(Unit) { store.onUiStateChange() }
    // Error wins over notice. When either key changes, any snackbar still showing is cancelled and
    // the new text is shown. If both are null nothing shows. A repeated identical message does not
    // show again, because the keys are unchanged.
    LaunchedEffect(state.notice, state.error) { (state.error ?: state.notice)?.let { snackbar.showSnackbar(it) } }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Row(Modifier.padding(padding).fillMaxSize()) {
            Column(Modifier.width(380.dp).fillMaxHeight().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Promociones", Modifier.weight(1f), style = EnaroTypography.headline)
                    if (canManage) {
                        // Dispatches EditPromotion with no promotion. The right pane switches to
                        // the editor only once the store sets state.form.
                        PosButton("Nueva", { store.dispatch(PromotionAction.EditPromotion(null)) }, leadingIcon = DiscountActionsContent.addIconContent)
                    }
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keying by id ties each row's item state to its promotion across reloads.
                    // Lazy list keys must be unique, so duplicate ids make the list throw.
                    items(state.promotions, key = { it.id }) { promotion ->
                        PromotionRow(promotion, { selectedId = promotion.id }, selected = promotion.id == selectedId)
                    }
                }
            }
            VerticalDivider()
            val form = state.form
            // If the chosen promotion disappears from state.promotions, this becomes null and the
            // placeholder shows, even though selectedId keeps its old value.
            val selected = state.promotions.firstOrNull { it.id == selectedId }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                when {
                    // An open form takes priority, so the editor hides the detail even when a row
                    // is selected.
                    form != null -> PromotionContent(form, state.categories, store)
                    // Clearing the selection on delete sends the pane back to the placeholder.
                    selected != null -> PromotionDetail(selected, canManage, store, onDelete = { selectedId = null })
                    else -> PromotionDetailEmpty()
                }
            }
        }
    }
}

/** One promotion of the list: target, discount and status, with an optional detail below. */
@Composable
internal fun PromotionRow(
    promotion: PromotionDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    detail: (@Composable () -> Unit)? = null,
) {
    // Modifier order matters here. clip comes before background so the fill follows the card
    // shape. clickable after clip keeps the ripple inside it. padding last keeps the whole card
    // tappable.
    Column(
        modifier.fillMaxWidth().clip(ThemeShapes.card)
            .background(if (selected) EnaroPalette.mist else EnaroPalette.surface)
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so the name and target text carry the meaning
            // for accessibility.
            Icon(promotion.scopeIcon(), null, Modifier.size(18.dp), EnaroPalette.steel)
            Column(Modifier.weight(1f)) {
                Text(promotion.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(promotion.targetLabel(), color = EnaroPalette.steel, style = EnaroTypography.caption)
            }
            Text(promotion.discountText(), fontWeight = FontWeight.Bold)
            StatusChip(promotion.status)
        }
        // The optional detail is composed under the header, inside the same clickable card.
        detail?.invoke()
    }
}
