package com.brarolia.pos.customer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.aa
import androidx.compose.runtime.Composer
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.shared.api.dto.CustomerDto

class CustomerListItemContent(private val customers: List<CustomerDto>, private val onClick: (CustomerDto) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(items: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // If the caller left the items flags unset, compare here: 4 means changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(items)) 4 else 2)
        }
        // Same for index in bits 0x30: 32 means changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags equal 146 (0x92), reporting the inputs as
        // unchanged.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val customer = customers[index]
            val itemChanged = (0xe and dirty) or (0x70 and dirty)
            composer.startReplaceGroup(-205547795)
            // Every row after the first gets a divider above it.
            if (index > 0) {
                composer.startReplaceGroup(131917142)
                aa.a(null, 0.0f, AppPalette.Border, composer, 384, 3)
                composer.endReplaceGroup()
            } else {
                // This empty group has its own key, so the two branches stay separate groups.
                composer.startReplaceGroup(-205492647)
                composer.endReplaceGroup()
            }
            // The remembered handler is reused only while onClick and this customer instance are
            // unchanged.
            val invalid = composer.changed(onClick) or composer.changedInstance(customer)
            val cached = composer.rememberedValue()
            val action = if (!invalid && cached !== Composer.Empty) {
                cached
            } else {
                CustomerSelectAction(onClick, customer).also { composer.updateRememberedValue(it) }
            }
            // With dirty = 0x92, itemChanged is 0x12, and 0x12 shr 6 gives the card 0.
            showCustomerCard(customer = customer, onClick = action as () -> Unit, composer = composer, changed = 0xe and (itemChanged shr 6))
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
