package cn.valrorio.common.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * LabelPicker 配置选项
 *
 * - 项高度：默认值为 40.dp。
 * - 可视项数：设置奇数可在中间显示居中焦点（通常 5 或 7）。
 */
data class LabelPickerOptions(
	/** 每列的数据 */
	val data: List<PickerItem> = emptyList(),

	/** 初始选中值列表（每列一个值） */
	val value: List<Int> = listOf(0),

	/** 是否启用循环 */
	val loopingEnabled: Boolean = false,

	/** 点击遮罩是否关闭 */
	val closeOnClickMask: Boolean = true,

	/** 顶部快捷选项列表（如：[明天][后天][自定义]） */
	val quickOptions: List<LabelPickerQuickOption> = emptyList(),

	/** 选中项高度（默认 40.dp） */
	val itemHeight: Dp = 40.dp,

	/** 可视项数（建议奇数，选中项位于中间） */
	val visibleItemCount: Int = 5,

	/** 是否支持小窗/小键盘避让（键盘弹起时自动缩短窗口高度） */
	val supportAvoidance: Boolean = true,

	/** 是否使用进程级全屏 Window 渲染（默认 false=进程内浮动 Box；true=外部应用可见） */
	val useFullScreenWindow: Boolean = false,

	/** 确认回调（点击确认时返回包含所有选中值和标签的结果） */
	val onConfirm: ((PickerResult) -> Unit)? = null,

	/** 取消回调（点击取消、空白处关闭、快捷选项时触发） */
	val onCancel: (() -> Unit)? = null,

	/** 滚动回调（选中项变化时实时触发，与 onConfirm 参数结构完全一致） */
	val onChange: ((PickerResult) -> Unit)? = null,

	/** 是否启用触觉反馈（滚轮滚动时的震动，默认 false） */
	val hapticFeedbackEnabled: Boolean = false,
)
