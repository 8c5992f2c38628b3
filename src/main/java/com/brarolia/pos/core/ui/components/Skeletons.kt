package com.brarolia.pos.core.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette

/** Light band sweeping left to right, repeated every 1.2 s, for loading placeholders. */
@Composable
fun shimmerBrush(): Brush {
    val x by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 1200f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
    )
    return Brush.linearGradient(
        listOf(EnaroPalette.Ice, EnaroPalette.Border, EnaroPalette.Ice),
        start = Offset(x - 400f, 0f),
        end = Offset(x, 0f),
    )
}

@Composable
private fun SkeletonBar(brush: Brush, fraction: Float, height: Int, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth(fraction).height(height.dp).background(brush, RoundedCornerShape(6.dp)))
}

/** [rows] bordered placeholder cards, each a title bar over a shorter subtitle bar. */
@Composable
fun SkeletonList(modifier: Modifier = Modifier, rows: Int = 5) {
    val brush = shimmerBrush()
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(rows) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, EnaroPalette.Border, RoundedCornerShape(12.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SkeletonBar(brush, 0.6f, 14)
                SkeletonBar(brush, 0.4f, 10)
            }
        }
    }
}

/**
 * One column of [SkeletonTable]: its bar fills [widthFraction] of the cell; the [isPrimary] column
 * gets a pill in place of a bar, like a status chip.
 */
data class ColumnSpec(
    val header: String,
    val weight: Float,
    val alignment: Alignment.Horizontal = Alignment.Start,
    val widthFraction: Float = 0.5f,
    val isPrimary: Boolean = false,
)

/** Table header from [columns] over [rows] rows of placeholder bars laid out by the same weights. */
@Composable
fun SkeletonTable(columns: List<ColumnSpec>, modifier: Modifier = Modifier, rows: Int = 6) {
    val brush = shimmerBrush()
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().background(EnaroPalette.Ice).padding(horizontal = 16.dp, vertical = 10.dp)) {
            columns.forEach { column ->
                Box(Modifier.weight(column.weight), contentAlignment = cellAlignment(column.alignment)) {
                    Text(column.header, color = EnaroPalette.Steel, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        repeat(rows) {
            HorizontalDivider(color = EnaroPalette.Border)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
                columns.forEach { column ->
                    Box(Modifier.weight(column.weight), contentAlignment = cellAlignment(column.alignment)) {
                        if (column.isPrimary) {
                            Box(Modifier.fillMaxWidth(0.6f).height(20.dp).background(brush, RoundedCornerShape(10.dp)))
                        } else {
                            SkeletonBar(brush, column.widthFraction, 12)
                        }
                    }
                }
            }
        }
    }
}

private fun cellAlignment(alignment: Alignment.Horizontal): Alignment = when (alignment) {
    Alignment.End -> Alignment.CenterEnd
    Alignment.CenterHorizontally -> Alignment.Center
    else -> Alignment.CenterStart
}
