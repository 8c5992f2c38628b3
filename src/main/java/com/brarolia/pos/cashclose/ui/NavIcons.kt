package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

/**
 * Each property wraps one private content function, created once with the object.
 */
object NavIcons {
    /** Ícono de retroceso con descripción "Volver". */
    val backButtonContent: @Composable () -> Unit = { BackButtonContent() }

    /** Ícono de 18dp sin descripción. */
    val backIconContent: @Composable () -> Unit = { BackIconContent() }

    /** Ícono de 18dp sin descripción. */
    val listIconContent: @Composable () -> Unit = { ListIconContent() }

    /** Ícono de 18dp sin descripción. */
    val closeIconContent: @Composable () -> Unit = { CloseIconContent() }

    /** Ícono de 18dp sin descripción. */
    val cancelIconContent: @Composable () -> Unit = { CancelIconContent() }

    /**
     * Unlike the other four, this icon has the description "Volver" and the Carbon tint, and it
     * has no 18dp size.
     */
    @Composable
    private fun BackButtonContent() {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = PosPalette.Carbon)
    }

    @Composable
    private fun BackIconContent() {
        Icon(Icons.Filled.Print, null, Modifier.size(18.dp))
    }

    @Composable
    private fun ListIconContent() {
        Icon(Icons.Filled.Menu, null, Modifier.size(18.dp))
    }

    @Composable
    private fun CloseIconContent() {
        Icon(Icons.Filled.Print, null, Modifier.size(18.dp))
    }

    @Composable
    private fun CancelIconContent() {
        Icon(Icons.Filled.Menu, null, Modifier.size(18.dp))
    }
}
