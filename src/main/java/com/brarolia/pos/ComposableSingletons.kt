package com.brarolia.pos

import androidx.compose.d.d.g
import androidx.compose.runtime.Composer

/**
 * The lambda is built once and the same instance is returned on every read.
 */
public object ComposableSingletons {
    @JvmStatic
    public val lambda1: (Composer, Int) -> Unit = g.a(964357245, false) { composer: Composer, changed: Int ->
        SimpleContent(composer, changed)
    } as (Composer, Int) -> Unit

    // Skips the body when the parameters did not change.
    private fun SimpleContent(composer: Composer, changed: Int) {
        // Same check as the preview: the body is skipped only when the low two bits of changed
        // equal 0b10.
        if (composer.shouldExecute((changed and 0b11) != 0b10, changed and 0b1)) renderRoot(composer, 0) else composer.skipToGroupEnd()
    }
}
