/*
 * Shows a strip of function-key hints along the bottom edge. When visible turns true the strip
 * slides up from below and fades in, and when it turns false it slides back down and fades out.
 * The label list is built once for each showF5 value and laid out in a centred row, with
 * separators between labels. The strip only displays text and does not react to taps or keys.
 */
package com.brarolia.pos.core.shortcuts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A row of non-interactive function key labels that slides in and out with the visible flag.
 */
@Composable
fun showFunctionKeys(
    visible: Boolean,
    modifier: Modifier = Modifier,
    showF5: Boolean = false
) {
    // Keying remember on showF5 rebuilds the list only when that flag changes, so recompositions
    // caused by visible alone reuse the same list.
    val labels = remember(showF5) {
        buildList {
            add("F1 Buscar")
            add("F2 Cobrar")
            add("F3 Reimprimir")
            add("F4 Corte")
            // The optional entry goes before the help label so help always ends the row; this
            // gives five labels when showF5 is false and six when it is true.
            if (showF5) add("F5 Ventas rápidas")
            add("? Ayuda")
        }
    }

    // Offsets of it use the content's full height, so the strip starts and ends just below its
    // resting place.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            labels.forEachIndexed { index, label ->
                androidx.compose.material3.Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Separators are placed only between labels; with five labels, indices 0 to 3 each
                // get one, giving four separators.
                if (index < labels.size - 1) {
                    androidx.compose.material3.Text(
                        text = " | ",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }
        }
    }
}
