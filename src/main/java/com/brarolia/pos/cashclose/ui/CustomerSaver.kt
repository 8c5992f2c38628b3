/*
 * Saves one edited contact value from a SaveContactPrompt onto its customer. An email goes
 * straight into the email field. A phone is normalized first and checked against other customers,
 * with this customer's own id excluded, and a clash stops the save with a snackbar.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.customer.CustomerRepository
import com.brarolia.pos.shared.api.util.PhoneNormalizer

internal class CustomerSaver(
    private val viewModel: SaveContactPrompt,
    private val repository: CustomerRepository,
    private val phoneInput: String,
    private val snackbarHostState: SnackbarHostState
) {

    suspend fun save() {
        val dto = viewModel.customer
        if (viewModel.isEmail) {
            repository.updateCustomer(
                phoneInput,
                dto.id,
                dto.name,
                dto.phone,
                viewModel.value,
                dto.notes,
                dto.isActive
            )
            // The email path ends here with no confirmation snackbar.
            return
        }
        val normalizedPhone = PhoneNormalizer.normalize(viewModel.value)
        // When normalization returns null, no collision check runs and the raw value is still
        // saved.
        val collision = if (normalizedPhone != null) {
            repository.findByPhone(
                phoneInput,
                normalizedPhone,
                dto.id
            )
        } else {
            null
        }
        if (collision != null) {
            snackbarHostState.showSnackbar(
                "Ese teléfono ya es de ${collision.name}"
            )
            return
        }
        // The new value goes into the phone slot, and the stored email is kept.
        repository.updateCustomer(
            phoneInput,
            dto.id,
            dto.name,
            viewModel.value,
            dto.email,
            dto.notes,
            dto.isActive
        )
        snackbarHostState.showSnackbar(
            "Dato guardado en ${dto.name}"
        )
    }
}
