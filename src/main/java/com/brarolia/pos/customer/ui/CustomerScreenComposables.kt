/*
 * Holds four stored composable lambdas, each delegating to one private composable, so screens can
 * pass fixed icon and label content into composable slots. Three of them draw a single Icon. The
 * top-bar lambda has a RowScope receiver and places an add icon, an 8 dp gap and the "Nuevo
 * cliente" text into the caller's row.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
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

    val iconLambda: @Composable () -> Unit = { IconButton() }
    /**
     * The RowScope receiver means it can only be invoked inside a row slot, where the icon, spacer
     * and text are laid out side by side.
     */
    val topBarLambda: @Composable RowScope.() -> Unit = { TopBar() }
    val backButtonLambda: @Composable () -> Unit = { BackButton() }
    /**
     * Draws the Edit icon at a fixed 18 dp, the same output as IconComposables.iconLambda.
     */
    val closeIconLambda: @Composable () -> Unit = { CloseIcon() }

    @Composable
    private fun IconButton() {
        // A null contentDescription marks this icon as decorative for accessibility services, and
        // the tint uses sidebarInactive.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = PosPalette.sidebarInactive,
        )
    }

    @Composable
    private fun TopBar() {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Nuevo cliente",
        )
    }

    @Composable
    private fun BackButton() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            tint = PosPalette.carbon,
        )
    }

    @Composable
    private fun CloseIcon() {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
}
