package com.brarolia.pos.customer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.aa
import androidx.compose.runtime.Composer
import com.brarolia.pos.shared.api.dto.CustomerDto

class CustomerRowContent(private val customers: List<CustomerDto>, private val onClick: (CustomerDto) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(items: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(items)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags equal 146 (0x92).
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val customer = customers[index]
            val itemChanged = 0xe and dirty
            composer.startReplaceGroup(-311532066)
            // The cached handler is kept until onClick or the customer instance changes.
            val invalid = composer.changed(onClick) or composer.changedInstance(customer)
            val cached = composer.rememberedValue()
            val action = if (!invalid && cached !== Composer.Empty) {
                cached
            } else {
                CustomerClickAction(onClick, customer).also { composer.updateRememberedValue(it) }
            }
            // Unlike the divider-first row, this shifts by 3: dirty = 0x92 gives itemChanged 0x2,
            // so the card gets 0.
            showCustomerCard(customer = customer, onClick = action as () -> Unit, composer = composer, changed = 0xe and (itemChanged shr 3))
            aa.a(null, 0.0f, 0L, composer, 0, 7)
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
