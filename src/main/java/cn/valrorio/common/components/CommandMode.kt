/*
 * Four modes, each paired with its lowercase string value.
 */
package cn.valrorio.common.components

enum class CommandMode(val value: String) {
    VERIFY("verify"),
    SET("set"),
    CLOSE("close"),
    MODIFY("modify"),
}
