package cn.valrorio.common.utils

/**
 * Both flags default to false, so a default-built result reports neither confirm nor cancel.
 */
data class UniShowModalResult(
    /** 为 true 时，表示用户点击了确定按钮 */
    val confirm: Boolean = false,
    /** 为 true 时，表示用户点击了取消 */
    val cancel: Boolean = false,
    /** 用户输入的内容 */
    val content: String = "",
    val action: String = "",
)
