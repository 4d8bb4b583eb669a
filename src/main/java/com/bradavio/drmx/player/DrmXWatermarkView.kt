/*
 * Draws text watermark layers over the part of the view the player's video fills, centred with
 * letterbox or pillarbox bands around it. Setting a configuration restarts the animation clock and
 * drops cached text layouts. onDraw works out the video rectangle from the player's aspect ratio
 * and builds one cached StaticLayout per layer. It then places copies of that layout with a Random
 * seeded from the view's seed, the layer, the cell and a time bucket, so positions hold steady
 * within an interval and jump when it ends. While the view is attached and visible, each frame
 * schedules another about 40 ms later.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import androidx.media3.common.Player
import java.security.SecureRandom
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class DrmXWatermarkView(
    context: Context,
    private val player: Player
) : View(context) {
    var configuration: DrmXWatermark? = null
        set(value) {
            field = value
            // Resetting epoch restarts the time buckets and the diagonal motion from zero for the
            // new configuration.
            epoch = SystemClock.elapsedRealtime()
            layouts.clear()
            invalidate()
        }

    private var epoch = SystemClock.elapsedRealtime()
    /**
     * Drawn once per view instance, so placements differ between views but stay stable from frame
     * to frame.
     */
    private val seed = SecureRandom().nextLong()
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Keyed by layer index, and valid only for the current configuration and content height.
     */
    private val layouts = mutableMapOf<Int, StaticLayout>()
    private var lastHeight = 0f

    init {
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val watermark = configuration ?: return
        if (width <= 0 || height <= 0) return

        val size = player.videoSize
        // Width over height, corrected for non-square pixels; 1920x1080 with ratio 1 gives about
        // 1.778, and an unknown size falls back to 16:9.
        val video = if (size.width > 0 && size.height > 0) {
            size.width * size.pixelWidthHeightRatio / size.height
        } else {
            16f / 9f
        }
        // Fits the video inside the view: a 1080x1920 view with ratio 1.778 gives min(1080, 3413)
        // = 1080 wide and 607.5 high.
        val contentWidth = min(width.toFloat(), height * video)
        val contentHeight = contentWidth / video
        // Text size depends on content height, so cached layouts are rebuilt whenever it changes.
        if (contentHeight != lastHeight) {
            layouts.clear()
            lastHeight = contentHeight
        }
        val left = (width - contentWidth) / 2f
        val top = (height - contentHeight) / 2f
        val density = resources.displayMetrics.density
        val margin = min(12f * density, contentWidth * 0.025f)
        val elapsed = (SystemClock.elapsedRealtime() - epoch) / 1000.0

        watermark.layers.forEachIndexed { layerIndex, layer ->
            val layout = layouts.getOrPut(layerIndex) {
                val layerPaint = TextPaint(paint).apply {
                    // Font size is relative to a 720-pixel-high frame: at content height 360,
                    // fontSize 24 gives 12 px, then clamped to 10–96 dp.
                    textSize = (contentHeight * layer.fontSize / 720f).coerceIn(density * 10f, density * 96f)
                    color = layer.color
                    alpha = (255f * layer.opacity).roundToInt()
                    isFakeBoldText = true
                    setShadowLayer(density * 2f, 0f, density, 0x99000000.toInt())
                }
                // Single-line width of the text, at least 1 px, so StaticLayout receives a valid
                // width.
                val textWidth = ceil(Layout.getDesiredWidth(watermark.text, layerPaint)).toInt().coerceAtLeast(1)
                StaticLayout.Builder
                    .obtain(watermark.text, 0, watermark.text.length, layerPaint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false)
                    .build()
            }

            // Only "full-screen" tiles the area into columns × rows cells; every other type uses
            // one cell covering the content.
            val grid = layer.type == "full-screen"
            val columns = if (grid) layer.columns else 1
            val rows = if (grid) layer.rows else 1
            val cellWidth = max(0f, contentWidth - margin * 2f) / columns
            // Cells span only the top 86% of the content height, minus margins.
            val cellHeight = max(0f, contentHeight * 0.86f - margin * 2f) / rows
            repeat(columns * rows) { cell ->
                val random = Random(seed + layerIndex * 1_009L + cell * 9_176L + floor(elapsed / layer.interval).toLong() * 65_537L)
                // px and py are drawn first, so the rotation branch cannot shift them.
                val px = random.nextDouble()
                val py = random.nextDouble()
                // "random-static" never rotates; a random angle between -60 and 60 degrees applies
                // only to grid layers.
                val rotation = when {
                    layer.type == "random-static" -> 0f
                    grid && layer.randomAngle -> (random.nextDouble() * 120.0 - 60.0).toFloat()
                    else -> layer.angle
                }
                val radians = rotation * PI / 180.0
                // Bounding box of the rotated text, used to keep it inside its cell.
                val rotatedWidth = (layout.width * abs(cos(radians)) + layout.height * abs(sin(radians))).toFloat()
                val rotatedHeight = (layout.width * abs(sin(radians)) + layout.height * abs(cos(radians))).toFloat()
                // Only shrinks, never enlarges, so the rotated text fills at most 94% of the cell.
                val fit = min(
                    1f,
                    min(cellWidth * 0.94f / max(1f, rotatedWidth), cellHeight * 0.94f / max(1f, rotatedHeight))
                )
                // Diagonal layers bounce across the cell; the phase offsets and the 1.3× longer
                // vertical period keep the path off a fixed line.
                val u = if (layer.type == "diagonal") reflect(elapsed / layer.period + 0.13) else px
                val v = if (layer.type == "diagonal") reflect(elapsed / (layer.period * 1.3) + 0.27) else py
                // u, from 0 to 1, places the scaled box within the cell's free space; adding half
                // the box gives its centre.
                val centerX = left + margin + (cell % columns) * cellWidth +
                    u.toFloat() * max(0f, cellWidth - rotatedWidth * fit) + rotatedWidth * fit / 2f
                val centerY = top + margin + (cell / columns) * cellHeight +
                    v.toFloat() * max(0f, cellHeight - rotatedHeight * fit) + rotatedHeight * fit / 2f

                // save and restore keep each copy's transforms from affecting the next copy.
                canvas.save()
                canvas.translate(centerX, centerY)
                canvas.rotate(rotation)
                canvas.scale(fit, fit)
                // Centres the layout on the origin, so the rotation and scale pivot on the text's
                // centre.
                canvas.translate(-layout.width / 2f, -layout.height / 2f)
                layout.draw(canvas)
                canvas.restore()
            }
        }

        // Keeps the redraw loop running only while the view is on screen.
        if (isAttachedToWindow && windowVisibility == VISIBLE) postInvalidateDelayed(40L)
    }

    /**
     * Triangle wave running 0 to 1 and back to 0 with period 2; for example, 1.4 maps to 0.6.
     */
    private fun reflect(value: Double): Double {
        val position = value % 2.0
        return if (position <= 1.0) position else 2.0 - position
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // onDraw stops scheduling frames while the view is hidden, so this restarts the loop.
        if (visibility == VISIBLE) invalidate()
    }
}
