/*
 * Gathers reusable composable lambdas for the discount screens: back, create and overflow icons, a
 * spacer for lazy lists, and Spanish labels for the edit, pause, resume, publish and delete
 * actions. Each lambda is created once in the object and handed to any composable slot that
 * expects its receiver type.
 */
package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

object DiscountActionsContent {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its content description is what
     * accessibility services read.
     */
    val backButtonContent: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = PosPalette.Carbon) }
    /**
     * Icon, 8dp gap and label sit side by side because the RowScope receiver lays them out in a
     * row.
     */
    val createButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Add, null); Spacer(Modifier.width(8.dp)); Text("Crear") }
    val addIconContent: @Composable () -> Unit = { Icon(Icons.Default.Add, null, Modifier.size(18.dp)) }
    val actionIconContent: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, null, tint = PosPalette.Steel) }
    /**
     * The LazyItemScope receiver lets this serve as a lazy list item that adds 80dp of empty
     * space.
     */
    val spacerContent: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(80.dp)) }
    val actionsTitleContent: @Composable () -> Unit = { Icon(Icons.Default.List, "Acciones") }
    val editButtonContent: @Composable () -> Unit = { Text("Editar") }
    val pauseButtonContent: @Composable () -> Unit = { Text("Pausar") }
    val resumeButtonContent: @Composable () -> Unit = { Text("Reanudar") }
    val publishButtonContent: @Composable () -> Unit = { Text("Publicar") }
    val deleteButtonContent: @Composable () -> Unit = { Text("Eliminar") }
}
