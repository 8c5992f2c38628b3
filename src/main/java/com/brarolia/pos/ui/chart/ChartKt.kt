/*
 * Turns a Chart report into a Compose drawing. ChartView picks a composable for each chart kind,
 * and Bars, Line and Pareto charts go through ChartFrame, which stacks a title over a Canvas and
 * passes a remembered TextMeasurer to a DrawScope function. Pie charts build their own row: a
 * fixed-size Canvas for the slices, with a legend beside it. The bar, line and combo draw
 * functions scale heights against the largest absolute value. They keep 28px at the bottom for
 * category labels, so their baselines sit at size.height - 28f.
 */
package com.brarolia.pos.ui.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.chart.ChartPalette
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Chart renderer drawn with Compose Canvas; series colors come from ChartPalette.
private val SteelColor = AppPalette.Steel
private val CarbonColor = AppPalette.Carbon

@Composable
fun ChartView(chart: Chart, modifier: Modifier = Modifier.fillMaxWidth().height(220.dp)) {
    // Pareto charts are drawn by ComboChart, which puts bars and a cumulative-percent line on one
    // canvas.
    when (chart) {
        is Chart.Bars -> BarChart(chart, modifier)
        is Chart.Line -> LineChart(chart, modifier)
        is Chart.Pie -> PieChart(chart, modifier)
        is Chart.Pareto -> ComboChart(chart, modifier)
    }
}

@Composable private fun BarChart(chart: Chart.Bars, modifier: Modifier = Modifier.fillMaxWidth().height(220.dp)) = ChartFrame(chart.title, modifier) { drawBars(chart, it) }

@Composable private fun LineChart(chart: Chart.Line, modifier: Modifier = Modifier.fillMaxWidth().height(220.dp)) = ChartFrame(chart.title, modifier) { drawLines(chart, it) }

@Composable private fun ComboChart(chart: Chart.Pareto, modifier: Modifier = Modifier.fillMaxWidth().height(220.dp)) = ChartFrame(chart.title, modifier) { drawCombo(chart, it) }

@Composable
private fun PieChart(chart: Chart.Pie, modifier: Modifier = Modifier.fillMaxWidth().height(220.dp)) {
    rememberTextMeasurer()
    Column(modifier.padding(8.dp)) {
        ChartTitle(chart.title)
        Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The total is computed once and shared by the slices and the legend, so the two
            // always agree; values 30 and 10 give a total of 40 and legend rows of 75.0% and
            // 25.0%.
            val total = chart.values.sum()
            Canvas(Modifier.size(150.dp)) { drawPieSlices(total, chart) }
            Spacer(Modifier.width(16.dp))
            Column {
                // Legend row i uses ChartPalette.colorAt(i), the same color as slice i, and a
                // missing label shows as an empty string.
                chart.values.forEachIndexed { i, value ->
                    val pct = if (total > 0) value / total * 100.0 else 0.0
                    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(11.dp).clip(RoundedCornerShape(2.dp)).background(Color(ChartPalette.colorAt(i))))
                        Spacer(Modifier.width(6.dp))
                        ChartCaption("${(chart.labels.getOrNull(i) ?: "").truncate(22)}  ${MoneyFormatter.formatDecimal(pct, 1)}%")
                    }
                }
            }
        }
    }
}

@Composable
private fun ChartFrame(title: String, modifier: Modifier, content: DrawScope.(TextMeasurer) -> Unit) {
    // The measurer is remembered across recompositions and handed to the draw lambda, which cannot
    // call composables itself.
    val measurer = rememberTextMeasurer()
    Column(modifier.padding(8.dp)) {
        ChartTitle(title)
        // weight(1f) gives the Canvas whatever height is left in the column after the title.
        Canvas(Modifier.fillMaxWidth().weight(1f)) { content(measurer) }
    }
}

@Composable
private fun ChartTitle(title: String) {
    Text(title, color = CarbonColor, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
}

@Composable
private fun ChartCaption(text: String) {
    Text(text, color = SteelColor, fontSize = 11.sp)
}

// Cuts the text to maxChars characters, the last one being an ellipsis.
private fun String.truncate(maxChars: Int): String = if (length <= maxChars) this else take(maxChars - 1) + "\u2026"

// Compact amount for value tags: k / M suffixes, money values are in cents and get a "$" prefix.
private fun formatAmount(value: Double, money: Boolean): String {
    // Money input is in cents, so 1_234_567 becomes 12345.67, then takes the k branch: 12.34567
    // rounds to 12.3, giving "$12.3k".
    val v = if (money) value / 100.0 else value
    val sign = if (v < 0) "-" else ""
    val a = abs(v)
    val body = when {
        a >= 1_000_000 -> "${formatDecimal(a / 1_000_000)}M"
        a >= 1_000 -> "${formatDecimal(a / 1_000)}k"
        else -> formatDecimal(a)
    }
    // The sign goes before the dollar sign, so a negative amount reads "-$12.3k".
    return if (money) "${sign}$" + body else sign + body
}

private fun formatDecimal(value: Double): String {
    // Rounds to one decimal, then drops a trailing ".0" for whole numbers: 2.96 gives 30 / 10 =
    // 3.0, printed as "3", while 2.94 prints as "2.9".
    val rounded = (value * 10).roundToInt() / 10.0
    return if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString() else rounded.toString()
}

private fun DrawScope.drawAxisLabel(measurer: TextMeasurer, text: String, topLeft: Offset, size: Float, color: Color) {
    drawText(measurer, text, topLeft = topLeft, style = TextStyle(color = color, fontSize = size.sp))
}

private fun DrawScope.drawCenteredLabel(
    measurer: TextMeasurer, text: String, x: Float, y: Float,
    size: Float = 9f, color: Color = SteelColor,
) {
    // The text is measured first so its width can be halved to center it on x.
    val layout = measurer.measure(text, TextStyle(color = color, fontSize = size.sp))
    drawText(layout, topLeft = Offset(x - layout.size.width / 2f, y))
}

private fun DrawScope.drawBars(chart: Chart.Bars, measurer: TextMeasurer) {
    val values = chart.values
    if (values.isEmpty()) return
    // The 1.0 floor keeps an all-zero series from dividing by zero, and bars are sized by
    // magnitude, so a negative value draws the same way as a positive one.
    val maxValue = values.maxOf { abs(it) }.coerceAtLeast(1.0)
    if (chart.horizontal) {
        // Each value gets a row of height size.height / n.
        val slot = size.height / values.size
        // The left 32% holds the labels, and 48px is kept on the right for the value tag; a
        // 1000px-wide canvas gives labelWidth 320 and usableWidth 632.
        val labelWidth = size.width * 0.32f
        val usableWidth = size.width - labelWidth - 48f
        values.forEachIndexed { i, value ->
            val y = slot * i + slot / 2
            val length = (abs(value) / maxValue * usableWidth).toFloat()
            // The bar fills the middle 60% of its slot, from 0.3 of a slot above the row center to
            // 0.3 below.
            drawRect(
                color = Color(ChartPalette.colorAt(i)),
                topLeft = Offset(labelWidth, y - slot * 0.3f),
                size = Size(length, slot * 0.6f),
            )
            drawAxisLabel(measurer, (chart.labels.getOrNull(i) ?: "").truncate(18), Offset(0f, y - 8f), 10f, SteelColor)
            // The value tag starts 4px past the end of the bar, so it follows the bar's length.
            drawAxisLabel(measurer, formatAmount(value, chart.moneyCents), Offset(labelWidth + length + 4f, y - 8f), 10f, CarbonColor)
        }
    } else {
        // In the vertical layout each value gets a column of width size.width / n.
        val slot = size.width / values.size
        val baseline = size.height - 28f
        values.forEachIndexed { i, value ->
            val x = slot * i + slot / 2
            val height = (abs(value) / maxValue * baseline).toFloat()
            drawRect(
                color = Color(0xFF10B981),
                topLeft = Offset(x - slot * 0.3f, baseline - height),
                size = Size(slot * 0.6f, height),
            )
            drawCenteredLabel(measurer, (chart.labels.getOrNull(i) ?: "").truncate(8), x, size.height - 12f)
            // The amount sits 12px above the top of its bar, so the tallest bar's label can extend
            // above the canvas top.
            drawCenteredLabel(measurer, formatAmount(value, chart.moneyCents), x, baseline - height - 12f, color = CarbonColor)
        }
    }
}

private fun DrawScope.drawLines(chart: Chart.Line, measurer: TextMeasurer) {
    val values = chart.values
    if (values.isEmpty()) return
    val maxValue = values.maxOf { abs(it) }.coerceAtLeast(1.0)
    val baseline = size.height - 28f
    val count = values.size
    // A single point has no spacing and is placed at the horizontal center.
    val stepX = if (count > 1) size.width / (count - 1) else 0f
    val points = values.mapIndexed { i, value ->
        val x = if (count > 1) stepX * i else size.width / 2f
        // Larger magnitudes move up from the baseline, and the largest one reaches y = 0.
        Offset(x, baseline - (abs(value) / maxValue * baseline).toFloat())
    }
    val path = Path()
    // The first point starts the path with moveTo, and every later point extends it with lineTo.
    points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
    drawPath(path, color = Color(0xFF10B981), style = Stroke(width = 3f, cap = StrokeCap.Round))
    points.forEach { p -> drawCircle(color = Color(0xFF10B981), radius = 4f, center = p) }
    // Label only the first, the last and about every fifth point.
    val labelStep = max(1, (count - 1) / 5)
    points.forEachIndexed { i, p ->
        if (i != 0 && i != count - 1 && i % labelStep != 0) return@forEachIndexed
        val raw = chart.labels.getOrNull(i) ?: ""
        // yyyy-MM-dd dates show as MM-dd; labels containing "-S" show the part after the first dash.
        val label = if (raw.length == 10 && raw[4] == '-' && raw[7] == '-') {
            raw.substring(5)
        } else if (raw.contains("-S")) {
            // substringAfter splits at the first dash only, so text after later dashes is kept.
            raw.substringAfter("-")
        } else {
            raw.truncate(8)
        }
        drawCenteredLabel(measurer, label, p.x, size.height - 12f)
    }
}

private fun DrawScope.drawCombo(chart: Chart.Pareto, measurer: TextMeasurer) {
    val values = chart.values
    if (values.isEmpty()) return
    val maxValue = values.maxOf { abs(it) }.coerceAtLeast(1.0)
    val baseline = size.height - 28f
    val slot = size.width / values.size
    values.forEachIndexed { i, value ->
        val x = slot * i + slot / 2
        // Bar heights use the signed value against the absolute maximum.
        val height = (value / maxValue * baseline).toFloat()
        drawRect(
            color = Color(0xFF10B981),
            topLeft = Offset(x - slot * 0.3f, baseline - height),
            size = Size(slot * 0.6f, height),
        )
        drawCenteredLabel(measurer, (chart.labels.getOrNull(i) ?: "").truncate(7), x, size.height - 12f)
    }
    // The cumulative points use the same slot centers as the bars, so point i sits over bar i.
    // Percentages are clamped to 0..100 and mapped onto the full baseline height, whatever
    // maxValue is.
    val points = chart.cumulativePercent.mapIndexed { i, percent ->
        val x = slot * i + slot / 2
        Offset(x, baseline - (percent.coerceIn(0.0, 100.0) / 100.0 * baseline).toFloat())
    }
    val line = Path()
    points.forEachIndexed { i, p -> if (i == 0) line.moveTo(p.x, p.y) else line.lineTo(p.x, p.y) }
    drawPath(line, color = Color(0xFF0052CC), style = Stroke(width = 2.5f, cap = StrokeCap.Round))
    points.forEach { p -> drawCircle(color = Color(0xFF0052CC), radius = 3f, center = p) }
}

private fun DrawScope.drawPieSlices(total: Double, pie: Chart.Pie) {
    // A zero or negative total draws no slices, which also avoids dividing by zero.
    if (total <= 0) return
    // Compose measures angles clockwise from 3 o'clock, so -90 starts the first slice at 12
    // o'clock.
    var start = -90f
    // radius holds the smaller canvas side and is used as the arc's width and height, so the pie
    // fills a square centered in the canvas.
    val radius = min(size.width, size.height)
    pie.values.forEachIndexed { i, value ->
        val sweep = (value / total * 360.0).toFloat()
        drawArc(
            color = Color(ChartPalette.colorAt(i)),
            startAngle = start,
            sweepAngle = sweep,
            useCenter = true,
            topLeft = Offset((size.width - radius) / 2f, (size.height - radius) / 2f),
            size = Size(radius, radius),
        )
        // Each slice starts where the one before it ended; the sweeps add up to 360 degrees when
        // every value is non-negative.
        start += sweep
    }
    // A white disc of radius 0.25 × radius turns the pie into a ring whose hole is half the pie's
    // width.
    drawCircle(color = Color.White, radius = radius * 0.25f, center = center)
}
