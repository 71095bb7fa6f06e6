/*
 * Defines four keyboard input kinds as enum constants: TEXT, NUMBER, DIGIT and DIGITX.
 */
package cn.valrorio.common.components

enum class KeyboardInputType {
    TEXT,
    NUMBER,
    DIGIT,
    DIGITX
}
