/*
 * Holds replaceable open and close callbacks that do nothing until assigned.
 */
package cn.valrorio.common.components

/**
 * 键盘的打开与关闭回调，默认不执行任何操作。
 */
class KeyboardController {
    var open: (KeyboardOptions) -> Unit = {}
    var close: () -> Unit = {}
}
