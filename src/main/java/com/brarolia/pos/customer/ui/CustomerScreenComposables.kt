package com.brarolia.pos.customer.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.b.d.aw
import androidx.compose.b.d.az
import androidx.compose.c.a.a.a.a
import androidx.compose.c.a.a.a.f
import androidx.compose.c.a.b.b_2
import androidx.compose.c.a.b.w
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

/**
 * Stateless composable lambdas.
 */
internal object CustomerScreenComposables {

    /**
     * Each lambda is created once with the object and reused by every caller.
     */
    val iconLambda: @Composable () -> Unit = { IconButton() }
    val topBarLambda: @Composable (aw) -> Unit = { TopBar(it) }
    val backButtonLambda: @Composable () -> Unit = { BackButton() }
    val closeIconLambda: @Composable () -> Unit = { CloseIcon() }

    @Composable
    private fun IconButton() {
        // A null contentDescription marks this icon as decorative, so accessibility services skip
        // it.
        Icon(
            imageVector = f.a(Icons.AutoMirrored.Filled),
            contentDescription = null,
            tint = PosPalette.sidebarInactive,
        )
    }

    @Composable
    private fun TopBar(scrollBehavior: aw) {
        Icon(
            imageVector = b_2.a(Icons.Default),
            contentDescription = null,
        )
        // The Spacer separates the leading icon from the title text.
        Spacer(modifier = az.a(Modifier, 8.dp))
        Text(
            text = "Nuevo cliente",
        )
    }

    @Composable
    private fun BackButton() {
        // Unlike the other icons here, this one carries the spoken label "Volver".
        Icon(
            imageVector = a.a(Icons.AutoMirrored.Filled),
            contentDescription = "Volver",
            tint = PosPalette.carbon,
        )
    }

    @Composable
    private fun CloseIcon() {
        Icon(
            imageVector = w.a(Icons.Default),
            contentDescription = null,
            modifier = az.c(Modifier, 18.dp),
        )
    }
}
