/*
 * Result of an action sheet; a default-built instance reads as cancelled.
 */
package cn.valrorio.common.utils

data class UniShowActionSheetResult(
    /** 用户点击的项目在itemList中的索引，从0开始。取消时为-1 */
    val tapIndex: Int = -1,
)
