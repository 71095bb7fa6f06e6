/*
 * Callback holders open and close stay no-ops until assigned.
 */
package cn.valrorio.common.components

/**
 * 时间选择组件外部命令式控制对象。
 */
class TimePickerController {
    var open: (TimePickerOptions) -> Unit = {}
    var close: () -> Unit = {}
}
