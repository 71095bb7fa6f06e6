/*
 * Defines the same two constants as KeyboardCustomPanelType, here for keyboard panel kinds.
 */
package cn.valrorio.common.components

enum class KeyboardPanelType {
    NORMAL,
    NUMX
}
