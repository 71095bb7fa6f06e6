package cn.valrorio.common.services

import cn.valrorio.common.utils.UniModalContentAlign

/**
 * 持久弹窗请求。
 */
data class PromptModalRequest(
    /**
     * 展示模式。
     */
    val mode: PromptModalMode = PromptModalMode.Modal,
    /**
     * 标题。
     */
    val title: String = "",
    /**
     * 副标题。
     */
    val subtitle: String = "",
    /**
     * 正文。
     */
    val content: String = "",
    /**
     * 是否展示关闭按钮。
     */
    val showClose: Boolean = false,
    /**
     * 是否展示取消按钮。
     */
    val showCancel: Boolean = true,
    /**
     * 取消按钮文案。
     */
    val cancelText: String = "取消",
    /**
     * 确认按钮文案。
     */
    val confirmText: String = "确定",
    /**
     * 正文对齐方式。
     */
    val contentAlign: UniModalContentAlign = UniModalContentAlign.Center,
    /**
     * 优先级。
     */
    val priority: Int = 0,
    /**
     * 业务标识。
     */
    val tag: String = "",
    /** 图标名（闹钟提醒传 "alarm"）。 */
    val iconName: String = "",
)
