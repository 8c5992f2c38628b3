/*
 * Exposes a stored composable lambda that draws one Icon, whose vector comes from p.a applied to
 * Icons.Default, labelled "Cerrar" for accessibility and tinted with the palette's carbon colour.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.runtime.Composable
import androidx.compose.c.a.b.p
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

/**
 * Composable lambda showing the "close" icon.
 */
internal object CloseButtonComposables {

    /**
     * Built once with the object, so every caller gets the same lambda instance.
     */
    val closeButtonLambda: @Composable () -> Unit = { CloseButton() }

    @Composable
    private fun CloseButton() {
        Icon(
            imageVector = p.a(Icons.Default),
            contentDescription = "Cerrar",
            tint = PosPalette.carbon,
        )
    }
}
