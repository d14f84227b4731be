// Stands in for the MapLibre renderer: draws nothing; keeps what the app hands it so tests can read it.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** A named style property; value is the raw argument (String, Float, Boolean, Array, Expression). */
class PropertyValue<T>(val name: String, val value: T) {
    override fun toString() =
        "$name=" + (value.let { if (it is Array<*>) it.contentToString() else it.toString() })
}

abstract class Layer(val id: String, val sourceId: String) {
    private val props = LinkedHashMap<String, Any?>()

    /** Style-spec name (e.g. "circle-color") -> value, in the order set. */
    val properties: Map<String, Any?> get() = props

    /**
     * Only records each name and raw value in the map; a repeated name overwrites its value but
     * keeps its first position. The MapLibre SDK instead passes each value to the native layer,
     * where the renderer applies it.
     */
    fun withProperties(vararg values: PropertyValue<*>): Layer = apply {
        values.forEach { props[it.name] = it.value }
    }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)
class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

object PropertyFactory {
    private fun <T> p(name: String, value: T) = PropertyValue(name, value)

    @JvmStatic fun fillColor(value: String) = p("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float) = p("fill-opacity", value)
    @JvmStatic fun lineColor(value: String) = p("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = p("line-width", value)
    @JvmStatic fun lineDasharray(value: Array<Float>) = p("line-dasharray", value)
    @JvmStatic fun circleColor(value: String) = p("circle-color", value)
    @JvmStatic fun circleColor(expression: Expression) = p("circle-color", expression)
    @JvmStatic fun circleRadius(value: Float) = p("circle-radius", value)
    @JvmStatic fun circleRadius(expression: Expression) = p("circle-radius", expression)
    @JvmStatic fun circleOpacity(expression: Expression) = p("circle-opacity", expression)
    @JvmStatic fun circleStrokeColor(value: String) = p("circle-stroke-color", value)
    @JvmStatic fun circleStrokeColor(expression: Expression) = p("circle-stroke-color", expression)
    @JvmStatic fun circleStrokeWidth(value: Float) = p("circle-stroke-width", value)
    @JvmStatic fun textField(expression: Expression) = p("text-field", expression)
    @JvmStatic fun textSize(value: Float) = p("text-size", value)
    @JvmStatic fun textOffset(value: Array<Float>) = p("text-offset", value)
    @JvmStatic fun textAnchor(value: String) = p("text-anchor", value)
    @JvmStatic fun textFont(value: Array<String>) = p("text-font", value)
    @JvmStatic fun textColor(value: String) = p("text-color", value)
    @JvmStatic fun textHaloColor(value: String) = p("text-halo-color", value)
    @JvmStatic fun textHaloWidth(value: Float) = p("text-halo-width", value)
    @JvmStatic fun textAllowOverlap(value: Boolean) = p("text-allow-overlap", value)
    @JvmStatic fun textIgnorePlacement(value: Boolean) = p("text-ignore-placement", value)
    @JvmStatic fun textOptional(value: Boolean) = p("text-optional", value)
}
