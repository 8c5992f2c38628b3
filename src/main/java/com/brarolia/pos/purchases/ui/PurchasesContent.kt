package com.brarolia.pos.purchases.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.access2.currentPermissions
import com.brarolia.pos.core.access2.hasPermission
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseAction
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.Screen
import com.brarolia.pos.shared.api.rbac.Permission
import org.koin.compose.koinInject

/** The purchasing screens over one [PurchaseViewModel]; the role decides what may be written. */
@Composable
fun PurchasesContent(viewModel: PurchaseViewModel = koinInject()) {
    val permissions = currentPermissions()
    val canWrite = hasPermission(permissions, Permission.PURCHASES_WRITE)
    val state = viewModel.state.collectAsState().value.copy(
        canCreate = canWrite, canEdit = canWrite, canReceive = canWrite,
        canManageSuppliers = canWrite || hasPermission(permissions, Permission.PURCHASES_READ),
    )
    LaunchedEffect(Unit) { viewModel.onAction(PurchaseAction.Reload) }
    Column(Modifier.fillMaxSize()) {
        state.error?.let { StatusChip(it, StatusTone.Error, Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
        state.message?.let { StatusChip(it, StatusTone.Success, Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (state.screen) {
                Screen.LIST -> PurchaseListScreen(state, viewModel)
                Screen.FORM -> PurchaseScreen(state, viewModel)
                Screen.DETAIL -> PurchaseDetailContent(state, viewModel)
                Screen.RECEIPT -> PurchaseReceiptScreen(state, viewModel)
                Screen.SUPPLIERS -> SupplierScreen(state, viewModel)
            }
        }
    }
    state.supplierDraft?.let { SupplierScreen(it, it.name.isNotBlank(), viewModel) }
}
