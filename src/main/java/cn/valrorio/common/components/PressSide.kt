/*
 * Sides that tightSides can pad with extra content padding.
 */
package cn.valrorio.common.components

enum class PressSide {
    Left,
    Top,
    Right,
    Bottom
}
