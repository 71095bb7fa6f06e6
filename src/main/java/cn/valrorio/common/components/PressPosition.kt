/*
 * Where an element sits in a group; sets highlight corners and padding.
 */
package cn.valrorio.common.components

enum class PressPosition {
    Normal,
    Left,
    Right,
    FullRow
}
