/*
 * Renders a report chart into a 900×380 PNG byte array with Java2D. render paints a white canvas
 * and the title, then dispatches on the chart subtype to one drawing routine. Vertical bars, line
 * and Pareto charts draw inside a ChartBounds plot rectangle built from the margins, and first
 * call drawGrid for five value gridlines scaled to the largest value. Pie and horizontal bars
 * receive the canvas size and compute their own layout. Shared helpers align and truncate text,
 * format values with k/M suffixes and optional cents-to-dollar conversion, and turn ARGB longs
 * into Colors; each routine sets color, font and stroke before drawing, because helpers leave
 * theirs in place.
 */
package com.brarolia.pos.core.chart

import com.brarolia.pos.core.report.Chart
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Renderiza una [Chart] a un PNG (ByteArray) con Java2D.
 */
object ChartRenderer {
    /**
     * With these margins the shared plot rectangle spans x 60..876 and y 40..324, which is 816×284
     * px.
     */
    private const val W = 900
    private const val H = 380
    private const val MARGIN_L = 60
    private const val MARGIN_R = 24
    private const val MARGIN_T = 40
    private const val MARGIN_B = 56

    private val TitleFont = Font("SansSerif", Font.BOLD, 14)
    private val LabelFont = Font("SansSerif", Font.PLAIN, 11)
    private val SmallFont = Font("SansSerif", Font.PLAIN, 10)

    /**
     * The title baseline sits at y = MARGIN_T - 16 = 24, above the plot area.
     */
    fun render(chart: Chart): ByteArray {
        val image = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.fillRect(0, 0, W, H)
        g.color = 0xFF1A1A2E.toColor()
        g.font = TitleFont
        g.drawString(chart.title, MARGIN_L.toFloat(), (MARGIN_T - 16).toFloat())

        // The vertical bar and line charts use these bounds, while the Pareto chart gets a copy
        // whose right edge is 28 px narrower.
        val bounds = ChartBounds(MARGIN_L, MARGIN_T, W - MARGIN_R, H - MARGIN_B)

        when (chart) {
            is Chart.Bars -> if (chart.horizontal) drawHorizontalBars(g, chart, W, H) else drawVerticalBars(g, chart, bounds)
            is Chart.Pie -> drawPie(g, chart, W, H)
            // deja espacio a la derecha para el eje de % acumulado
            is Chart.Pareto -> drawPareto(g, chart, ChartBounds(MARGIN_L, MARGIN_T, W - MARGIN_R - 28, H - MARGIN_B))
            is Chart.Line -> drawLine(g, chart, bounds)
        }
        // The graphics context is released before encoding, and the image keeps the painted
        // pixels.
        g.dispose()

        val baos = ByteArrayOutputStream()
        // TYPE_INT_RGB has no alpha channel, so the PNG is fully opaque on a white background.
        ImageIO.write(image, "png", baos)
        return baos.toByteArray()
    }

    /**
     * A plot rectangle in pixel coordinates where y grows downward, so bottom is greater than top
     * and values are drawn upward from bottom.
     */
    private class ChartBounds(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        constructor(left: Int, top: Int, right: Int, bottom: Int) :
            this(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

        val width get() = right - left
        val height get() = bottom - top
    }

    /**
     * Used as the scale divisor. It is at least 1.0, so an empty list, values like [0.2, 0.5] or
     * all-negative values never divide by zero or flip the scale.
     */
    private fun maxOrOne(values: List<Double>) = (values.maxOrNull() ?: 1.0).coerceAtLeast(1.0)

    /**
     * Draws gridlines at 0, 25, 50, 75 and 100 % of the height, with labels maxV*i/4 right-aligned
     * 6 px left of the plot. For example, maxV 2000 in cents gives $0, $5, $10, $15 and $20.
     * SmallFont and a 1 px stroke stay set afterwards.
     */
    private fun drawGrid(g: Graphics2D, b: ChartBounds, maxV: Double, moneyCents: Boolean) {
        g.font = SmallFont
        g.stroke = BasicStroke(1f)
        for (i in 0..4) {
            val y = b.bottom - (i / 4.0 * b.height).toFloat()
            g.color = 0xFFE2E8F0.toColor()
            g.drawLine(b.left.roundToInt(), y.roundToInt(), b.right.roundToInt(), y.roundToInt())
            g.color = 0xFF6B7280.toColor()
            drawRightAligned(g, formatValue(maxV * i / 4.0, moneyCents), b.left - 6, y + 4)
        }
    }

    /**
     * Each value gets an equal slot, and its bar takes the centered 60 % of it. For example, 816
     * px with 4 values gives slot 204, bar 122.4 and a first center at 162. Heights use abs, so
     * negative values rise too, but their labels keep the sign.
     */
    private fun drawVerticalBars(g: Graphics2D, c: Chart.Bars, b: ChartBounds) {
        if (c.values.isEmpty()) return
        val maxV = maxOrOne(c.values)
        drawGrid(g, b, maxV, c.moneyCents)
        val slot = b.width / c.values.size
        val barW = slot * 0.6f
        for (i in c.values.indices) {
            val x = b.left + slot * i + slot / 2f
            val h = (abs(c.values[i]) / maxV * b.height).toFloat()
            g.color = 0xFF10B981.toColor()
            g.fillRect((x - barW / 2f).roundToInt(), (b.bottom - h).roundToInt(), barW.roundToInt(), h.roundToInt())
            g.color = 0xFF1A1A2E.toColor()
            g.font = LabelFont
            drawCentered(g, formatValue(c.values[i], c.moneyCents), x, b.bottom - h - 4)
            drawCentered(g, c.labels.getOrElse(i) { "" }.truncate(14), x, b.bottom + 14)
        }
    }

    /**
     * No grid here. The plot runs from x 210 to 836 and y 40 to 350. A maximal bar ends at
     * b.right, and its value text is drawn 6 px past it inside the 40 px reserved before the right
     * margin. Bar colors cycle through the palette by index.
     */
    private fun drawHorizontalBars(g: Graphics2D, c: Chart.Bars, totalW: Int, totalH: Int) {
        if (c.values.isEmpty()) return
        // los primeros 210 px quedan para las etiquetas
        val labelArea = 210
        val b = ChartBounds(labelArea, MARGIN_T, totalW - MARGIN_R - 40, totalH - 30)
        val maxV = maxOrOne(c.values)
        val rowH = b.height / c.values.size
        val barH = rowH * 0.6f
        for (i in c.values.indices) {
            val y = b.top + rowH * i + rowH / 2f
            val w = (abs(c.values[i]) / maxV * b.width).toFloat()
            g.color = ChartPalette.colorAt(i).toColor()
            g.fillRect(b.left.roundToInt(), (y - barH / 2f).roundToInt(), w.roundToInt(), barH.roundToInt())
            g.color = 0xFF1A1A2E.toColor()
            g.font = LabelFont
            drawRightAligned(g, c.labels.getOrElse(i) { "" }.truncate(22), b.left - 8, y + 4)
            g.drawString(formatValue(c.values[i], c.moneyCents), b.left + w + 6, y + 4)
        }
    }

    /**
     * Nothing is drawn unless the values sum to more than zero. The diameter is min(380-40-30,
     * 450) = 310, giving a center at (215, 195).
     */
    private fun drawPie(g: Graphics2D, c: Chart.Pie, totalW: Int, totalH: Int) {
        val total = c.values.sum()
        if (total <= 0) return
        val diameter = (totalH - MARGIN_T - 30).coerceAtMost(totalW / 2)
        val cx = MARGIN_L + diameter / 2f
        val cy = MARGIN_T + (totalH - MARGIN_T - 30) / 2f
        // Java2D angles run counter-clockwise from 3 o'clock, so 90 starts at the top and negative
        // sweeps go clockwise. For example, values [30, 10] sweep -270 from 90, then -90 from
        // -180.
        var start = 90.0
        for (i in c.values.indices) {
            val sweep = -(c.values[i] / total * 360.0)
            g.color = ChartPalette.colorAt(i).toColor()
            g.fill(
                Arc2D.Double(
                    cx - diameter / 2.0, cy - diameter / 2.0, diameter.toDouble(), diameter.toDouble(),
                    start, sweep, Arc2D.PIE,
                ),
            )
            // Accumulating the start angle makes each slice begin where the previous one ended.
            start += sweep
        }
        // donut hole
        g.color = Color.WHITE
        // The white disc is half the diameter (155 px) and is painted after the slices, so it
        // covers their centers and forms a donut.
        val hole = diameter * 0.5
        g.fill(Ellipse2D.Double(cx - hole / 2, cy - hole / 2, hole, hole))
        // leyenda
        val lx = (diameter + MARGIN_L + 30).toFloat()
        var ly = (MARGIN_T + 6).toFloat()
        g.font = LabelFont
        for (i in c.values.indices) {
            g.color = ChartPalette.colorAt(i).toColor()
            g.fillRect(lx.roundToInt(), ly.roundToInt() - 9, 11, 11)
            g.color = 0xFF1A1A2E.toColor()
            val pct = c.values[i] / total * 100.0
            // Rounds to one decimal, so 33.333 becomes 333.33, then 333, then 33.3 %.
            val pctText = "${(pct * 10).roundToInt() / 10.0}%"
            g.drawString("${c.labels.getOrElse(i) { "" }.truncate(22)}  $pctText", lx + 18, ly)
            ly += 20
        }
    }

    /**
     * Bars scale to the largest value without abs. The right axis labels 0–100 % in steps of 25,
     * and the cumulative line reuses the bar slot centers, clamped to 0..100 before scaling to the
     * height.
     */
    private fun drawPareto(g: Graphics2D, c: Chart.Pareto, b: ChartBounds) {
        if (c.values.isEmpty()) return
        val maxV = (c.values.maxOrNull() ?: 1.0).coerceAtLeast(1.0)
        drawGrid(g, b, maxV, false)
        g.color = 0xFF6B7280.toColor()
        g.font = SmallFont
        for (pct in 0..100 step 25) {
            val y = b.bottom - (pct / 100.0 * b.height).toFloat()
            g.drawString("$pct%", b.right + 6.toFloat(), y + 4)
        }
        val slot = b.width / c.values.size
        val barW = slot * 0.6f
        for (i in c.values.indices) {
            val x = b.left + slot * i + slot / 2f
            val h = (c.values[i] / maxV * b.height).toFloat()
            g.color = 0xFF10B981.toColor()
            g.fillRect((x - barW / 2f).roundToInt(), (b.bottom - h).roundToInt(), barW.roundToInt(), h.roundToInt())
            g.color = 0xFF1A1A2E.toColor()
            g.font = SmallFont
            drawCentered(g, c.labels.getOrElse(i) { "" }.truncate(9), x, b.bottom + 13)
        }
        g.color = 0xFF0052CC.toColor()
        g.stroke = BasicStroke(2f)
        // These hold the previous point, so the first point gets only a dot and each later one a
        // segment back to it.
        var lastX = 0f
        var lastY = 0f
        for (i in c.cumulativePercent.indices) {
            val x = b.left + slot * i + slot / 2f
            val y = b.bottom - (c.cumulativePercent[i].coerceIn(0.0, 100.0) / 100.0 * b.height).toFloat()
            if (i > 0) g.drawLine(lastX.roundToInt(), lastY.roundToInt(), x.roundToInt(), y.roundToInt())
            g.fill(Ellipse2D.Float(x - 2.5f, y - 2.5f, 5f, 5f))
            lastX = x
            lastY = y
        }
    }

    /**
     * With n > 1, points spread from the left edge to the right edge (816 px with 5 points gives
     * step 204). A single point is centered. Dots and labels are drawn in a second pass so markers
     * sit over the segment joints.
     */
    private fun drawLine(g: Graphics2D, c: Chart.Line, b: ChartBounds) {
        if (c.values.isEmpty()) return
        val maxV = maxOrOne(c.values)
        drawGrid(g, b, maxV, c.moneyCents)
        val n = c.values.size
        val step = if (n > 1) b.width / (n - 1) else 0f
        g.color = 0xFF10B981.toColor()
        g.stroke = BasicStroke(2.2f)
        var prevX = 0f
        var prevY = 0f
        for (i in c.values.indices) {
            val x = if (n > 1) b.left + step * i else b.left + b.width / 2f
            val y = b.bottom - (abs(c.values[i]) / maxV * b.height).toFloat()
            if (i > 0) g.drawLine(prevX.roundToInt(), prevY.roundToInt(), x.roundToInt(), y.roundToInt())
            prevX = x
            prevY = y
        }
        for (i in c.values.indices) {
            val x = if (n > 1) b.left + step * i else b.left + b.width / 2f
            val y = b.bottom - (abs(c.values[i]) / maxV * b.height).toFloat()
            g.color = 0xFF10B981.toColor()
            g.fill(Ellipse2D.Float(x - 3f, y - 3f, 6f, 6f))
            g.color = 0xFF1A1A2E.toColor()
            g.font = SmallFont
            drawCentered(g, c.labels.getOrElse(i) { "" }.truncate(10), x, b.bottom + 14)
        }
    }

    /**
     * The width is measured with the current font, so the font must be set before calling this, as
     * the callers do.
     */
    private fun drawCentered(g: Graphics2D, text: String, x: Float, y: Float) {
        g.drawString(text, x - g.fontMetrics.stringWidth(text) / 2f, y)
    }

    private fun drawRightAligned(g: Graphics2D, text: String, x: Float, y: Float) {
        g.drawString(text, x - g.fontMetrics.stringWidth(text), y)
    }

    /**
     * Keeps max-1 characters plus an ellipsis, so the result is exactly max long. A 17-character
     * label with max 14 becomes 13 characters plus "…".
     */
    private fun String.truncate(max: Int) = if (length <= max) this else substring(0, max - 1) + "…"

    /**
     * The suffix is chosen from the absolute value. For example, 1234567 cents becomes 12345.67,
     * then 12.34567k, then "$12.3k", and a plain -250 gives "-250".
     */
    private fun formatValue(value: Double, moneyCents: Boolean): String {
        val v = if (moneyCents) value / 100.0 else value
        val sign = if (v < 0) "-" else ""
        val n = abs(v)
        val body = when {
            n >= 1_000_000 -> "${formatNumber(n / 1_000_000)}M"
            n >= 1_000 -> "${formatNumber(n / 1_000)}k"
            else -> formatNumber(n)
        }
        // In "$sign$" the trailing $ before the quote is a literal dollar sign, so money renders
        // as "-$12.3k".
        return if (moneyCents) "$sign$" + body else "$sign$body"
    }

    /**
     * Rounds to one decimal and drops a trailing ".0", so 12.04 becomes "12" and 12.34 becomes
     * "12.3".
     */
    private fun formatNumber(n: Double): String {
        val r = (n * 10).roundToInt() / 10.0
        return if (r == r.toLong().toDouble()) r.toLong().toString() else r.toString()
    }

    /**
     * toInt keeps the low 32 bits, and hasAlpha=true reads the top byte as alpha, so 0xFF… values
     * are opaque.
     */
    private fun Long.toColor() = Color(toInt(), true)
}
