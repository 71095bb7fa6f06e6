/*
 * Mutable point: an index plus float x and y, all defaulting to zero.
 */
package cn.valrorio.common.models

data class GestureCircle (
    var index: Int = 0,
    var x: Float = 0f,
    var y: Float = 0f,
)
