/*
 * Draws a horizontally scrolling row of text segments and highlights one of them with the primary
 * colour, a heavier weight and an underline. Each tap reports the tapped index. The generic
 * wrapper below turns labelled options into that row and maps the index back to a value. The
 * caller owns the selection: the picker only reads it and reports taps.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette

/**
 * The highlight follows selectedIndex alone, so a tap only shows once the caller passes the new
 * index back in.
 */
@Composable
fun SegmentPicker(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // An empty list draws nothing; the return also keeps coerceIn from getting a range of 0 to -1,
    // which would throw.
    if (items.isEmpty()) return
    // An out-of-range index snaps to the nearest end. With 3 items, -1 highlights item 0 and 7
    // highlights item 2.
    val clamped = selectedIndex.coerceIn(0, items.lastIndex)

    // The 18 dp gaps sit between segments only, and the row scrolls once they overflow its width.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        items.forEachIndexed { index, item ->
            val isSelected = index == clamped
            // The whole column takes the tap, and onSelect fires even for the segment that is
            // already selected.
            Column(
                modifier = Modifier.clickable { onSelect(index) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    item,
                    modifier = Modifier.padding(horizontal = 2.dp, vertical = 10.dp),
                    color = if (isSelected) AppPalette.Primary else AppPalette.Steel,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium
                )
                // Underline marking the selected segment
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(if (isSelected) AppPalette.Primary else Color.Transparent)
                )
            }
        }
    }
}

/** [SegmentPicker] over [options], reporting the value of the tapped option. */
@Composable
fun <T> SegmentedControl(
    options: List<EnaroSegmentOption<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier
) {
    // A value not among the options gives index -1, which SegmentPicker shows on the first one.
    SegmentPicker(options.map { it.label }, options.indexOfFirst { it.value == selected }, { onSelect(options[it].value) }, modifier)
}
