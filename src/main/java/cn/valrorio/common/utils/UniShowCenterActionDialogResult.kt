/*
 * Result of a center action dialog; defaults describe a cancelled close.
 */
package cn.valrorio.common.utils

data class UniShowCenterActionDialogResult(
    /** 被点击的按钮索引，从0开始。取消时为-1 */
    val tapIndex: Int = -1,
    /** 使用的触发行为，默认 'close'(关闭) */
    val action: String = "close",
)
