/*
 * Draws a full-width totals strip topped by a border divider, choosing a stacked or side-by-side
 * arrangement from the window size class read from a composition local. An optional label and
 * amount pair appears only when value is non-null, with the label falling back to "Total". Caller
 * content always renders after that pair, and the flag passed to it matches the branch actually
 * taken, so the caller can adapt its own children to each arrangement.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass

/**
 * Row de totales con divisor.
 *
 * - Compact: Columna → label arriba, content abajo.
 * - Expanded / Medium: Row horizontal.
 *
 * El `content` recibe `isCompact: Boolean` para que el caller sepa en qué orientación estamos.
 */
@Composable
fun TotalRow(
    modifier: Modifier = Modifier,
    label: String? = null,
    value: String? = null,
    content: @Composable (isCompact: Boolean) -> Unit,
) {
    // Reading the composition local with current makes this composable recompose when the provided
    // size class changes, so a resize or rotation can switch branches.
    val isCompact = LocalWindowSizeClass.current.isCompact

    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        // The divider sits outside both branches, so it spans the full width unpadded above the
        // white background in either layout.
        HorizontalDivider(color = EnaroPalette.Border)
        if (isCompact) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(EnaroPalette.White)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A null value hides the whole pair, label included; a label given without a value
                // is never shown.
                if (value != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // SpaceBetween in this full-width row pins the 13sp label to the left edge
                        // and the 20sp amount to the right, with Bottom alignment keeping their
                        // lower edges level.
                        Text(label ?: "Total", color = EnaroPalette.Steel, fontSize = 13.sp)
                        Text(
                            value,
                            color = EnaroPalette.Carbon,
                            fontWeight = FontWeight.SemiBold,
                            style = EnaroTypography.subtitle.copy(fontSize = 20.sp),
                        )
                    }
                }
                // Placed after the pair inside the 10dp-spaced column, the content always lands
                // below the totals line.
                content(true)
            }
        } else {
            // With exactly two children, SpaceBetween puts the totals group at the start and the
            // content group at the end.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(EnaroPalette.White)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (value != null) {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(label ?: "Total", color = EnaroPalette.Steel, fontSize = 13.sp)
                        Text(
                            value,
                            color = EnaroPalette.Carbon,
                            fontWeight = FontWeight.SemiBold,
                            style = EnaroTypography.subtitle.copy(fontSize = 20.sp),
                        )
                    }
                } else {
                    // The zero-width spacer keeps a first child in place so the content group
                    // stays at the right edge; with only one child, SpaceBetween would place it at
                    // the start.
                    Spacer(modifier = Modifier.width(0.dp))
                }
                // Wrapping the content in its own row lays out any several children side by side
                // with 10dp gaps, independent of the outer arrangement.
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    content(false)
                }
            }
        }
    }
}
