/*
 * Draws a fixed two-color glyph on a square Canvas. Each shape is a list of points on a 64-unit
 * grid. buildPath scales those points to the canvas width and turns them into a closed, filled
 * polygon. The left bracket and zigzag are drawn in topColor, then the two slanted bars in
 * bottomColor, so later paths paint over earlier ones.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

private val leftBracketPoints = listOf(
    Offset(12f, 10f), Offset(23f, 10f),
    Offset(23f, 40f), Offset(12f, 40f)
)

private val rightArrowPoints = listOf(
    Offset(23f, 20f), Offset(46f, 20f),
    Offset(53f, 10f), Offset(30f, 10f)
)

private val bottomBracketPoints = listOf(
    Offset(23f, 35f), Offset(41f, 35f),
    Offset(48f, 25f), Offset(30f, 25f)
)

/**
 * The top edge runs along y=40, then the outline alternates between y=48 and y=54 to form six
 * teeth on its way back to x=12.
 */
private val zigzagPoints = listOf(
    Offset(12f, 40f), Offset(52f, 40f), Offset(52f, 48f),
    Offset(48f, 54f), Offset(44f, 48f), Offset(40f, 54f),
    Offset(36f, 48f), Offset(32f, 54f), Offset(28f, 48f),
    Offset(24f, 54f), Offset(20f, 48f), Offset(16f, 54f), Offset(12f, 48f)
)

@Composable
fun TrendIcon(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    topColor: Color = PosPalette.primaryDark,
    bottomColor: Color = PosPalette.primary
) {
    Canvas(modifier = modifier.size(size)) {
        // Points are defined on a 64x64 grid and scaled to the canvas width
        val scale = this.size.width / 64f
        drawPath(path = buildPath(scale, leftBracketPoints), color = topColor)
        drawPath(path = buildPath(scale, zigzagPoints), color = topColor)
        drawPath(path = buildPath(scale, rightArrowPoints), color = bottomColor)
        drawPath(path = buildPath(scale, bottomBracketPoints), color = bottomColor)
    }
}

/**
 * An empty list throws on points[0]. close() adds the final edge back to the first point, so the
 * lists don't repeat it.
 */
private fun buildPath(scale: Float, points: List<Offset>): Path {
    val path = Path()
    path.moveTo(points[0].x * scale, points[0].y * scale)
    for (i in 1 until points.size) {
        path.lineTo(points[i].x * scale, points[i].y * scale)
    }
    path.close()
    return path
}
