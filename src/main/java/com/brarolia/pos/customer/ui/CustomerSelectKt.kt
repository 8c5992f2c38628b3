/*
 * Shows a customer picker for a sale: the user searches customers by name or phone, picks one, or
 * creates a new one and confirms it. selectCustomer owns all the state and the repository calls.
 * It hands plain values and callbacks to one of two stateless layouts, CustomerPickerDialog on
 * expanded windows and CustomerPickerCard inside a platform Dialog otherwise. Search results come
 * from a debounced LaunchedEffect keyed on the query. A successful create does not select the
 * customer directly. It stores the saved customer, and that opens CustomerConfirmDialog, whose
 * confirm button is what finally calls onSelected.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.DialogHeader
import com.brarolia.pos.core.ui.components.DualButton
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.TableCellFrame as PosCard
import com.brarolia.pos.core.ui.components.Dialog as PosDialog
import com.brarolia.pos.core.ui.components.SearchBar as PosSearchField
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.ui.components.ShowDialog
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalScreenInfo
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.customer.CustomerRepository
import com.brarolia.pos.shared.api.dto.CustomerDto
import com.brarolia.pos.shared.api.util.PhoneNormalizer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Callers receive a customer through onSelected either from a tap on a search row or from
 * confirming a newly created one, and onDismiss covers closing, cancelling and "Venta sin
 * cliente". allowCreate only controls whether the create buttons are shown, and the form state
 * below exists either way.
 */
@Composable
fun selectCustomer(
    onDismiss: () -> Unit,
    onSelected: (CustomerDto) -> Unit,
    allowCreate: Boolean,
    repository: CustomerRepository = koinInject(),
    authViewModel: LoginViewModel = koinInject(),
) {
    // Reading the flow with collectAsState recomposes the picker when auth changes, so userName
    // and the search effect keyed on it follow a new session.
    val authState = authViewModel.stateFlow.collectAsState().value
    // When the state is not Authenticated, the empty string is what gets passed to every
    // repository call below.
    val userName = (authState as? AuthState.Authenticated)?.tenantId ?: ""
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    // Holds the rows shown in both layouts and is replaced wholesale on each search outcome. It is
    // never appended to.
    val customers = remember { mutableStateOf<List<CustomerDto>>(emptyList()) }
    val showNewForm = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    // Non-null only between a successful create and the user's answer in the confirm dialog, and
    // its presence is what shows that dialog.
    val selectedCustomer = remember { mutableStateOf<CustomerDto?>(null) }
    // Shared by search and save failures. Each successful search, opening the form, going back and
    // each new save attempt clear it.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Each change of query or userName cancels the running block and starts a new one, so the
    // delay below works as a debounce. Typing "a", "an", "ana" within 250 ms runs only the last
    // search.
    LaunchedEffect(query.value, userName) {
        // A blank query clears results at once without calling the repository, which is why both
        // layouts fall back to "+ Nuevo cliente" when the field is empty.
        if (query.value.isBlank()) {
            customers.value = emptyList()
            return@LaunchedEffect
        }
        // Debounce typing before hitting the repository
        delay(250)
        // runCatching would also catch the CancellationException thrown when a newer keystroke
        // cancels this block mid-request. It is rethrown below so a stale search never writes
        // results or an error message.
        runCatching {
            repository.searchCustomers(userName, query.value)
        }.onSuccess {
            customers.value = it
            errorMessage.value = null
        }.onFailure {
            // Only real failures reach the lines after this one, and they clear the list so old
            // results never sit next to the error text.
            if (it is CancellationException) throw it
            customers.value = emptyList()
            errorMessage.value = "No se pudo buscar. Reintenta."
        }
    }

    // Opens the new-customer form, prefilling name or phone from the search text
    val startNewCustomer = {
        name.value = query.value.takeIf { text -> text.any { it.isLetter() } } ?: ""
        phone.value = query.value.takeIf { text -> text.all { it.isDigit() || it == ' ' || it == '+' } } ?: ""
        errorMessage.value = null
        showNewForm.value = true
    }

    // Returns to search mode and keeps the typed name and phone and the query, so reopening the
    // form shows them again.
    val backToSearch = {
        errorMessage.value = null
        showNewForm.value = false
    }

    // Runs in the composition's scope, so leaving the picker cancels an in-flight save.
    val saveNewCustomer: () -> Unit = {
        scope.launch {
            // The blank check repeats the disabled state of the save buttons. A call with only
            // spaces returns without touching isSaving or the error.
            val nameValue = name.value.trim()
            if (nameValue.isBlank()) return@launch
            isSaving.value = true
            errorMessage.value = null
            // Both the duplicate check and the save sit inside one runCatching, so a failed check,
            // where check throws IllegalStateException, shows the same create error as a failed
            // save.
            runCatching {
                // A phone already on file refuses the create, as the other customer saves do.
                PhoneNormalizer.normalize(phone.value)?.let { check(repository.findByPhone(userName, it, null) == null) }
                // The name is trimmed and the phone is trimmed but not normalized when saved.
                // Normalization is used only for the duplicate lookup.
                repository.updateCustomer(userName, null, nameValue, phone.value.trim(), null, null, true)
            }.onSuccess { saved ->
                selectedCustomer.value = saved
            }.onFailure {
                errorMessage.value = "No se pudo crear el cliente. Verifica datos e intenta de nuevo."
            }
            // Reset after both outcomes so the buttons re-enable whether the save succeeded or
            // not.
            isSaving.value = false
        }
    }

    // Only the layout differs between the two branches. Both receive the same state and callbacks,
    // so a behaviour change in the lambdas above applies to both.
    if (LocalScreenInfo.current.isExpanded) {
        CustomerPickerDialog(
            query = query.value,
            onQueryChange = { query.value = it },
            results = customers.value,
            showNewForm = showNewForm.value,
            name = name.value,
            onNameChange = { name.value = it },
            phone = phone.value,
            onPhoneChange = { phone.value = it },
            isSaving = isSaving.value,
            allowCreate = allowCreate,
            errorMessage = errorMessage.value,
            onSelected = onSelected,
            onDismiss = onDismiss,
            onNewCustomer = startNewCustomer,
            onBack = backToSearch,
            onSave = saveNewCustomer,
        )
    } else {
        // Turning off the platform default width lets the card's own widthIn and fillMaxWidth
        // decide how wide the dialog is, up to 480 dp.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            CustomerPickerCard(
                query = query.value,
                onQueryChange = { query.value = it },
                results = customers.value,
                showNewForm = showNewForm.value,
                name = name.value,
                onNameChange = { name.value = it },
                phone = phone.value,
                onPhoneChange = { phone.value = it },
                isSaving = isSaving.value,
                allowCreate = allowCreate,
                errorMessage = errorMessage.value,
                onSelected = onSelected,
                onDismiss = onDismiss,
                onNewCustomer = startNewCustomer,
                onBack = backToSearch,
                onSave = saveNewCustomer,
            )
        }
    }

    // Drawn after the picker so the confirm dialog appears over it. Cancelling clears the stored
    // customer and leaves the picker in the form with its fields filled.
    selectedCustomer.value?.let { customer ->
        CustomerConfirmDialog(customer, { onSelected(customer) }, { selectedCustomer.value = null })
    }
}

/**
 * Compact layout: header, optional error, then either the search list with its buttons or the
 * new-customer form. It holds no state and reports everything through callbacks.
 */
@Composable
private fun CustomerPickerCard(
    query: String,
    onQueryChange: (String) -> Unit,
    results: List<CustomerDto>,
    showNewForm: Boolean,
    name: String,
    onNameChange: (String) -> Unit,
    phone: String,
    onPhoneChange: (String) -> Unit,
    isSaving: Boolean,
    allowCreate: Boolean,
    errorMessage: String? = null,
    onSelected: (CustomerDto) -> Unit,
    onDismiss: () -> Unit,
    onNewCustomer: () -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    PosCard(
        Modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The title follows the mode: the search title in search mode and "Nuevo cliente"
            // while the form is open.
            DialogHeader(if (showNewForm) "Nuevo cliente" else "Cliente de la venta", Icons.Filled.Person)
            if (errorMessage != null) {
                ErrorText(errorMessage)
            }
            if (!showNewForm) {
                PosSearchField(query, onQueryChange, Modifier.fillMaxWidth(), "Buscar por nombre o tel\u00e9fono\u2026")
                // The list is left out entirely when empty, so the card shrinks to the search
                // field and buttons. Above 280 dp it scrolls inside its rounded border.
                if (results.isNotEmpty()) {
                    LazyColumn(
                        modifier = Modifier
                            .heightIn(max = 280.dp)
                            .clip(ThemeShapes.md)
                            .border(1.dp, PosColors.Border, ThemeShapes.md)
                    ) {
                        // Keys are customer ids, so ids must be unique within one result list, as
                        // Compose rejects duplicate keys.
                        itemsIndexed(results, key = { _, customer -> customer.id }) { _, customer ->
                            CustomerRow(customer, onClick = { onSelected(customer) })
                        }
                    }
                }
                // True only when a non-blank search returned nothing. For example, "Lucia" with no
                // matches turns the primary button into Crear "Lucia" and the dismiss button into
                // "Venta sin cliente".
                val canCreateFromQuery = results.isEmpty() && query.isNotBlank()
                val dismissText = if (canCreateFromQuery) "Venta sin cliente" else "Cancelar"
                // Without creation rights only the dismiss button remains, right-aligned, with the
                // same text choice as above.
                if (allowCreate) {
                    DualButton(
                        primaryText = if (canCreateFromQuery) "Crear \"$query\"" else "+ Nuevo cliente",
                        onPrimary = onNewCustomer,
                        secondaryText = dismissText,
                        onSecondary = onDismiss,
                        primaryStyle = ButtonStyle.Secondary,
                        secondaryStyle = ButtonStyle.Ghost,
                    )
                } else {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        PosButton(dismissText, onDismiss, style = ButtonStyle.Ghost)
                    }
                }
            } else {
                PosTextField(name, onNameChange, Modifier.fillMaxWidth(), "Nombre *")
                PosTextField(phone, onPhoneChange, Modifier.fillMaxWidth(), "Tel\u00e9fono")
                Spacer(modifier = Modifier.padding(top = 2.dp))
                // The save button stays disabled while saving or with a blank name. The back
                // button is disabled during a save so the form cannot switch mid-request.
                DualButton(
                    primaryText = if (isSaving) "Guardando..." else "Guardar y usar",
                    onPrimary = onSave,
                    secondaryText = "Volver",
                    onSecondary = onBack,
                    primaryEnabled = !isSaving && name.isNotBlank(),
                    secondaryEnabled = !isSaving,
                    secondaryStyle = ButtonStyle.Ghost,
                )
            }
        }
    }
}

/**
 * Expanded-window layout with the same inputs as CustomerPickerCard. It renders through the shared
 * dialog with a title, a weighted body and an optional footer.
 */
@Composable
private fun CustomerPickerDialog(
    query: String,
    onQueryChange: (String) -> Unit,
    results: List<CustomerDto>,
    showNewForm: Boolean,
    name: String,
    onNameChange: (String) -> Unit,
    phone: String,
    onPhoneChange: (String) -> Unit,
    isSaving: Boolean,
    allowCreate: Boolean,
    errorMessage: String? = null,
    onSelected: (CustomerDto) -> Unit,
    onDismiss: () -> Unit,
    onNewCustomer: () -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    val titleText = if (showNewForm) "Nuevo cliente" else "Cliente de la venta"
    // No footer at all in search mode without creation rights, which leaves the dialog's own
    // dismiss as the only way out.
    val footer: (@Composable () -> Unit)? = if (!showNewForm && !allowCreate) {
        null
    } else {
        {
            // Form footer: the two buttons share the width equally and have the same enabled rules
            // as the compact form.
            if (showNewForm) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PosButton("Volver", onBack, Modifier.weight(1f), ButtonStyle.Ghost, !isSaving)
                    PosButton(
                        if (isSaving) "Guardando..." else "Guardar y usar",
                        onSave,
                        Modifier.weight(1f),
                        ButtonStyle.Primary,
                        !isSaving && name.isNotBlank(),
                    )
                }
            } else {
                val canCreateFromQuery = results.isEmpty() && query.isNotBlank()
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PosButton(
                        if (canCreateFromQuery) "Crear \"$query\"" else "+ Nuevo cliente",
                        onNewCustomer,
                        Modifier.fillMaxWidth(),
                        ButtonStyle.Secondary,
                    )
                    // In search mode the only dismiss button here is "Venta sin cliente", shown
                    // under the same empty-result condition as in the compact layout.
                    if (canCreateFromQuery) {
                        PosButton("Venta sin cliente", onDismiss, Modifier.fillMaxWidth(), ButtonStyle.Ghost)
                    }
                }
            }
        }
    }

    PosDialog(
        onDismiss = onDismiss,
        title = titleText,
        widthFraction = 0.8f,
        footer = footer,
    ) {
        if (errorMessage != null) {
            ErrorText(errorMessage, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        if (!showNewForm) {
            PosSearchField(
                query,
                onQueryChange,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                "Buscar por nombre o tel\u00e9fono...",
            )
            // Unlike the compact card, the list is always present and weighted to fill the dialog
            // body, so an empty result leaves blank space instead of collapsing.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 12.dp)
            ) {
                items(results, key = { it.id }) { customer ->
                    CustomerRow(customer, onClick = { onSelected(customer) })
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PosTextField(name, onNameChange, Modifier.fillMaxWidth(), "Nombre *")
                PosTextField(phone, onPhoneChange, Modifier.fillMaxWidth(), "Tel\u00e9fono")
            }
        }
    }
}

/**
 * One tappable search result: an initials badge, the name on one line and an optional phone line.
 * The whole row is the click target.
 */
@Composable
private fun CustomerRow(customer: CustomerDto, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(PosColors.PrimarySoft),
            contentAlignment = Alignment.Center,
        ) {
            // Splitting on single spaces and dropping blanks handles repeated spaces. For example,
            // "  ana  maria lopez " becomes ana, maria, lopez.
            val parts = customer.name.trim()
                .split(" ")
                .filter { it.isNotBlank() }
            // A blank or space-only name yields no parts and falls back to "?", which keeps
            // first() from being called on an empty list.
            val initials = if (parts.isEmpty()) {
                "?"
            } else {
                // Takes the first letter of at most two words, so the example above gives "AM",
                // and a one-word name gives a single letter.
                parts.take(2).joinToString("") { it.first().uppercaseChar().toString() }
            }
            Text(
                text = initials,
                color = PosColors.Primary,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = customer.name,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            val phone = customer.phone
            // The phone line is dropped for both null and blank phones, so the name then centres
            // alone in the row.
            if (!phone.isNullOrBlank()) {
                Text(
                    text = phone,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = PosColors.TextSecondary,
        )
    }
}

/**
 * The caller's modifier comes first, and fill-width and a small horizontal inset are added after
 * it, so callers add only their own extra padding.
 */
@Composable
private fun ErrorText(message: String, modifier: Modifier = Modifier) {
    Text(
        text = message,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        color = PosColors.TextError,
        style = MaterialTheme.typography.bodySmall,
    )
}

// Asks to use the customer just created in the sale.
@Composable
private fun CustomerConfirmDialog(customer: CustomerDto, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Dismissing outside the dialog and the Cancelar button both call onCancel, which only clears
    // the stored customer.
    ShowDialog(onDismiss = onCancel, title = "Cliente registrado") {
        Text("¿Usar a ${customer.name} en esta venta?")
        // The confirm action only forwards the customer to onSelected. Closing the picker is left
        // to whatever that callback does.
        DualButton("Usar cliente", onConfirm, secondaryText = "Cancelar", onSecondary = onCancel)
    }
}
