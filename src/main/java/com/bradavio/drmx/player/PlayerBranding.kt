package com.bradavio.drmx.player

import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * The player branding that a license session carries. Without a watermark nothing is drawn.
 */
data class PlayerBranding(val watermark: DrmXWatermark? = null) {
    fun toJson(): JSONObject = JSONObject().apply {
        watermark?.let { watermark ->
            put("watermark", JSONObject()
                .put("text", watermark.text)
                .put("layers", JSONArray(watermark.layers.map { layer ->
                    JSONObject()
                        .put("type", layer.type)
                        .put("fontSize", layer.fontSize.toDouble())
                        .put("color", "#%08X".format(layer.color))
                        .put("opacity", layer.opacity.toDouble())
                        .put("columns", layer.columns)
                        .put("rows", layer.rows)
                        .put("interval", layer.interval)
                        .put("randomAngle", layer.randomAngle)
                        .put("angle", layer.angle.toDouble())
                        .put("period", layer.period)
                })))
        }
    }
}

data class DrmXWatermark(val text: String, val layers: List<DrmXWatermarkLayer>)

/**
 * type is "diagonal", "random", "random-static" or "full-screen". fontSize is relative to a
 * 720-line picture, interval and period are seconds, angle is degrees and color is ARGB.
 */
data class DrmXWatermarkLayer(
    val type: String,
    val fontSize: Float,
    val color: Int,
    val opacity: Float,
    val columns: Int,
    val rows: Int,
    val interval: Double,
    val randomAngle: Boolean,
    val angle: Float,
    val period: Double
)

/**
 * A null or absent branding, or one without a watermark, gives a branding with no watermark.
 * Absent layer fields take these defaults; color is a "#RRGGBB" or "#AARRGGBB" text.
 */
internal fun parsePlayerBranding(json: JSONObject?): PlayerBranding {
    val watermark = json?.optJSONObject("watermark") ?: return PlayerBranding()
    val layers = watermark.optJSONArray("layers") ?: JSONArray()
    return PlayerBranding(
        DrmXWatermark(
            text = watermark.getString("text"),
            layers = List(layers.length()) { index ->
                val layer = layers.getJSONObject(index)
                DrmXWatermarkLayer(
                    type = layer.optString("type", "diagonal"),
                    fontSize = layer.optDouble("fontSize", 24.0).toFloat(),
                    color = Color.parseColor(layer.optString("color", "#FFFFFFFF")),
                    opacity = layer.optDouble("opacity", 0.3).toFloat(),
                    columns = layer.optInt("columns", 1),
                    rows = layer.optInt("rows", 1),
                    interval = layer.optDouble("interval", 5.0),
                    randomAngle = layer.optBoolean("randomAngle", false),
                    angle = layer.optDouble("angle", 0.0).toFloat(),
                    period = layer.optDouble("period", 10.0)
                )
            }
        )
    )
}
