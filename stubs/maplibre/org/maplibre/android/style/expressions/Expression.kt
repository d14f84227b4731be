// Stands in for the MapLibre renderer: draws nothing; keeps what the app hands it so tests can read it.
package org.maplibre.android.style.expressions

/** Only ["get", key]; toString() gives the style-spec JSON form. */
class Expression private constructor(val operator: String, val key: String) {
    override fun equals(other: Any?) = other is Expression && other.operator == operator && other.key == key
    override fun hashCode() = operator.hashCode() * 31 + key.hashCode()
    override fun toString() = "[\"$operator\", \"$key\"]"

    companion object {
        @JvmStatic
        fun get(key: String) = Expression("get", key)
    }
}
