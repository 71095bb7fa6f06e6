/*
 * Lists three theme modes, each carrying a fixed integer value.
 */
package cn.valrorio.common.services

/**
 * 主题模式
 */
enum class ThemeMode(val value: Int) {
    SYSTEM(0),
    LIGHT(1),
    DARK(2)
}
