package cn.valrorio.common.components

import androidx.compose.ui.graphics.Color

/**
 * 配置
 */
data class KeyboardOptions(
    /**
     * 键盘类型
     */
    val type: KeyboardPanelType = KeyboardPanelType.NORMAL,
    /**
     * 输入内容类型
     */
    val inputType: KeyboardInputType = KeyboardInputType.TEXT,
    /**
     * 键盘标题
     */
    val title: String = "提示",
    /**
     * 输入框默认值
     */
    val defaultValue: String = "",
    /**
     * 输入框占位文本
     */
    val placeholder: String = "请输入",
    /**
     * 最大输入长度
     */
    val maxlength: Int = 9,
    /**
     * 保留几位小数
     */
    val fixed: Int = 2,
    /**
     * 编辑框最小显示行数
     */
    val minLine: Int = 1,
    /**
     * 取消按钮文本
     */
    val cancelText: String = "取消",
    /**
     * 确认按钮文本
     */
    val sureText: String? = null,
    /**
     * 允许输入为空
     */
    val getNull: Boolean = false,
    /**
     * 点击确认后自动关闭键盘
     */
    val autoClose: Boolean = true,
    /**
     * 是否自动聚焦
     */
    val autoFocus: Boolean = true,
    /**
     * 是否显示 已达到最大输入数 tip
     */
    val showMaxTip: Boolean = true,
    /**
     * 自定义提示
     */
    val tip: String? = null,
    /**
     * 数字颜色
     */
    val valueColor: Color = Color(4291035136),
    /**
     * 单位
     */
    val unit: String = "",
    /**
     * 前缀
     */
    val prefix: String = "",
    /**
     * 是否显示'数字/X'切换按钮
     */
    val showX: Boolean = true,
    /**
     * 是否显示小数点
     */
    val showPoint: Boolean = true,
    /**
     * 是否显示'+/-'切换按钮
     */
    val showSub: Boolean = false,
    /**
     * 是否显示表情按钮
     */
    val showFace: Boolean = false,
    /**
     * 是否禁用
     */
    val disabled: Boolean = false,
    /**
     * 禁用提示文本
     */
    val disabledTip: String = "",
    /**
     * 禁用不透明度
     */
    val opacity: Float = 0.5f,
    val suf: Int? = null,
    /**
     * 遮罩层顶部偏移
     */
    val maskTopInset: Int = 0,
    /**
     * 是否响应遮罩层点击
     */
    val maskClick: Boolean = true,
    /**
     * 普通键盘弹窗是否居中
     */
    val normalDialogCenter: Boolean = false,
    /**
     * 键盘是否自动顶起输入框
     */
    val supportAvoidance: Boolean = true,
    /**
     * 输入时触发
     */
    val onInput: ((String) -> String)? = null,
    /**
     * 输入变化时触发
     */
    val onChange: ((String) -> Unit)? = null,
    /**
     * 关闭时触发
     */
    val onClose: ((String) -> Unit)? = null,
    /**
     * 键盘展示/隐藏时触发
     */
    val onShowOrHide: ((Boolean) -> Unit)? = null,
    /**
     * 确认时触发
     */
    val onConfirm: ((String) -> Unit)? = null
)
