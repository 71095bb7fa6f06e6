/*
 * Defines two custom keyboard panel kinds as enum constants: NORMAL and NUMX.
 */
package cn.valrorio.common.components

enum class KeyboardCustomPanelType {
    NORMAL,
    NUMX
}
