/*
 * Groups the red, green and blue channel values of one color as integers.
 */
package cn.valrorio.common.utils

data class RGB(val r: Int, val g: Int, val b: Int)
