/*
 * Defines four input types for the custom keyboard, where TEXT means plain text input.
 */
package cn.valrorio.common.components

enum class KeyboardCustomInputType {
    TEXT,       // 普通文本输入
    NUMBER,
    DIGIT,
    DIGITX
}
