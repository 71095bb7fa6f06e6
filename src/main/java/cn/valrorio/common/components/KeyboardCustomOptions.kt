package cn.valrorio.common.components

import androidx.compose.ui.graphics.Color

/**
 * 自定义键盘的选项
 */
data class KeyboardCustomOptions(
    val type: KeyboardCustomPanelType = KeyboardCustomPanelType.NORMAL,
    val inputType: KeyboardCustomInputType = KeyboardCustomInputType.TEXT,
    val title: String = "提示",
    val defaultValue: String = "",
    val placeholder: String = "请输入",
    val maxlength: Int = 9,
    val fixed: Int = 2,
    val minLine: Int = 1,
    val cancelText: String = "取消",
    val sureText: String? = null,
    val getNull: Boolean = false,
    val autoClose: Boolean = true,
    val autoFocus: Boolean = false,
    val showMaxTip: Boolean = true,
    val tip: String? = null,
    val valueColor: Color = Color(0xFFC40000),
    val unit: String = "",
    val prefix: String = "",
    val showX: Boolean = true,
    val showPoint: Boolean = true,
    val showSub: Boolean = false,
    val showFace: Boolean = false,
    val disabled: Boolean = false,
    val disabledTip: String = "",
    val suf: Int? = null,
    val supportAvoidance: Boolean = true,
    // 输入回调：传入 value，返回处理后的值
    val onInput: ((value: String) -> String)? = null,
    // 值变化事件
    val onChange: ((value: String) -> Unit)? = null,
    // 键盘关闭的事件
    val onClose: ((value: String) -> Unit)? = null,
    // 显示隐藏事件
    val onShowOrHide: ((show: Boolean) -> Unit)? = null,
    // 点击确认按钮事件
    val onConfirm: ((value: String) -> Unit)? = null
)
