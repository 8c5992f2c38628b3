/*
 * Saves a customer from the input states as a suspend function run in a coroutine scope. It raises
 * the saving flag and clears the error, then tries a phone-based save when the phone normalizes; a
 * non-null result is stored in savedCustomer without calling onSaved. Otherwise it updates the
 * customer with the raw name and phone and passes the result to onSaved.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.runtime.MutableState
import com.brarolia.pos.customer.CustomerRepository
import com.brarolia.pos.shared.api.dto.CustomerDto
import com.brarolia.pos.shared.api.util.PhoneNormalizer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class SaveCustomerCoroutine(private val repository: CustomerRepository, private val customerId: String, private val onSaved: (CustomerDto) -> Unit, private val savingState: MutableState<Boolean>, private val errorMessage: MutableState<String?>, private val phoneInput: MutableState<String>, private val savedCustomer: MutableState<CustomerDto?>, private val nameInput: MutableState<String>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        savingState.value = true
        errorMessage.value = null
        try {
            val rawPhone = phoneInput.value
            val normalized = PhoneNormalizer.normalize(rawPhone)
            val saved = if (normalized != null) {
                repository.saveCustomer(id = customerId, phone = normalized)
            } else {
                null
            }
            if (saved != null) {
                savedCustomer.value = saved
                return
            }
            val saved2 = repository.updateCustomer(id = customerId, tenantId = null, name = nameInput.value, phone = phoneInput.value, email = null, metadata = null, addressFiscalSameAsContact = true)
            onSaved(saved2)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            errorMessage.value = "No se pudo guardar el cliente. Reintenta."
        } finally {
            // Runs on every exit, including the early return and cancellation.
            savingState.value = false
        }
    }
}
