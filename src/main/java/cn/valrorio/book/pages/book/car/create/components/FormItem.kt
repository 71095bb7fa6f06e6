/*
 * Draws one row of the car-creation form: a title group on the left, a right-aligned value text or
 * caller slot with an optional arrow, an optional tip line pinned to the bottom-left, an optional
 * centred overlay and an optional divider underneath. Click handling is decided once per
 * composition. When only onContentClick is given, the whole row box becomes clickable and shares
 * the remembered interaction source that drives the pressed background. When onTitleClick is
 * given, the title group and the content area each get their own clickable instead. Both handlers
 * read the latest callbacks through rememberUpdatedState and do nothing while disabled, and any
 * colour left null falls back to a colour resource.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/** The create form's texts without font padding, so stacked texts fit the rows' compact heights. */
val createFormCompactTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * 表单项组件
 *
 * 参数中：
 * - service: 业务服务（默认为 BillService.getInstance()）
 * - modifier: Compose 标准修饰符，用于将 Modifier 传递给组件的根容器
 * - title: 标题文本
 * - titleColor: 标题颜色（默认 c-000000）
 * - titleFontWeight: 标题字体粗细（默认 Normal）
 * - titleMarginLeft: 标题左边距（默认 0）
 * - titleLeftSlot: 标题左侧插槽内容（用于显示星号等）
 * - titleRightSlot: 标题右侧插槽内容
 * - onTitleClick: 标题点击事件处理器
 * - tipText: 标题小字（提示文本）
 * - tipColor: 标题小字颜色（默认 c-C4C4C4）
 * - tipFontSize: 标题小字字体大小（默认 10）
 * - tipFontWeight: 标题小字字体粗细（默认 Normal）
 * - content: 内容文本
 * - contentColor: 内容颜色（默认 c-000000）
 * - contentFontSize: 内容字体大小（默认 16）
 * - contentFontWeight: 内容字体粗细（默认 Bold）
 * - placeholder: 占位符（content 为空时显示）
 * - placeholderColor: 占位符文字颜色（默认 c-A9A9A9，当 content 为空时使用，允许外部自定义）
 * - contentSlot: 内容区域插槽内容（用于完全替换默认 input，允许外部自定义内容组件）
 *   - 当 contentSlot 不为 null 时，将使用插槽内容替换默认的 input 组件
 *   - 当 contentSlot 为 null 时（默认），使用参数自动创建 input
 * - centerSlot: 覆盖整个内容区域并居中摆放的插槽内容
 * - showArrow: 是否显示右侧箭头图标
 * - arrowDirection: 箭头方向（Right 向右或 Bottom 向下）
 * - showArrowPlaceholder: 是否显示箭头占位符（透明不可见，用于保持布局一致性）
 *   - 为 true 时，箭头图标以透明方式显示，仅占位
 * - enablePressEffect: 是否启用按压效果（默认 true）
 * - bgColor: form-content背景颜色（默认 c-FFFFFF，当按压时显示 c-pressed 颜色）
 * - itemHeight: 表单项高度（默认 41）
 * - paddingLeft: 左边距（默认 15）
 * - paddingRight: 右边距（默认 15）
 * - showDivider: 是否显示分隔线（默认 false）
 * - disabled: 是否禁用（禁用时不响应点击，也不显示按压效果）
 * - isSellCar: 是否是卖车模式（默认根据 service.isSellCarMode() 判断，为 true 且 tipText 包含"同步店铺"时隐藏提示文本）
 * - onContentClick: 内容点击事件处理器
 *   - 当表单项是内容可点击类型时（onContentClick 不为 null 且 onTitleClick 为 null），整个表单项可以点击触发 onClick 事件
 *   - 如果设置了 onTitleClick，则标题单独可点击，表单项不再整体可点击
 */
@Composable
fun FormItem(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    title: String = "",
    titleColor: Color? = null,
    titleFontWeight: FontWeight = FontWeight.Normal,
    titleMarginLeft: Float = 0f, // 标题左边距（默认 0）
    titleLeftSlot: (@Composable RowScope.() -> Unit)? = null,
    titleRightSlot: (@Composable RowScope.() -> Unit)? = null,
    onTitleClick: (() -> Unit)? = null,
    tipText: String = "",
    tipColor: Color? = null,
    tipFontSize: Float = 10f, // 小字大小，默认 10
    tipFontWeight: FontWeight = FontWeight.Normal,
    content: String = "",
    contentColor: Color? = null,
    contentFontSize: Float = 16f,
    contentFontWeight: FontWeight = FontWeight.Bold,
    placeholder: String = "",
    placeholderColor: Color? = null,
    contentSlot: (@Composable RowScope.() -> Unit)? = null,
    /** 覆盖整个内容区域并居中摆放的插槽 */
    centerSlot: (@Composable BoxScope.() -> Unit)? = null,
    showArrow: Boolean = false,
    arrowDirection: FormItemArrowDirection = FormItemArrowDirection.Right,
    showArrowPlaceholder: Boolean = false,
    enablePressEffect: Boolean = true,
    bgColor: Color? = null,
    itemHeight: Float = 41f, // 默认 41
    paddingLeft: Float = 15f,
    paddingRight: Float = 15f,
    showDivider: Boolean = false, // 是否显示分隔线
    disabled: Boolean = false,
    isSellCar: Boolean = service.isSellCarMode(),
    onContentClick: (() -> Unit)? = null // 内容点击事件处理器
) {
    // 始终使用最新传入的点击回调
    val currentOnTitleClick by rememberUpdatedState(onTitleClick)
    // Delegated state means handleContentClick and handleTitleClick always invoke the most
    // recently passed callback, even from a click lambda built in an earlier composition.
    val currentOnContentClick by rememberUpdatedState(onContentClick)

    // Called from the whole-row clickable and from the content-area clickable; a null callback or
    // a disabled row makes it a no-op, in addition to the clickable's own enabled flag.
    fun handleContentClick() {
        if (!disabled) {
            currentOnContentClick?.invoke()
        }
    }

    fun handleTitleClick() {
        if (!disabled) {
            currentOnTitleClick?.invoke()
        }
    }

    // Used as the minimum height of the box and the inner row, and minus 1 for the title group, so
    // taller content can still grow the row.
    val contentHeight = itemHeight

    // Remembered so the press state survives recomposition; it is passed only to the whole-row
    // clickable, so isPressed can only become true in that mode.
    val interactionSource = remember { MutableInteractionSource() }

    // 计算是否按压：
    // - 快速点按时，至少高亮一小段，以便 UI 反馈
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()

    // 如果没有提供 onTitleClick 但提供了 onContentClick，将 onContentClick 作为整个表单项的点击事件处理器
    // 注意：如果提供了 onTitleClick，则标题单独可以点击，表单项不再整体可点击
    val shouldMakeEntireItemClickable = onContentClick != null && onTitleClick == null // 表单项整体可点击

    // 卖车模式下隐藏包含"同步店铺"的提示文本
    val displayTipText = if (isSellCar && tipText.contains("同步店铺")) {
        ""
    } else {
        // For example, with isSellCar true and a tipText containing "同步店铺", this becomes empty and
        // the tip Text below is not composed; isSellCar's default comes from
        // service.isSellCarMode() at each call.
        tipText
    }
    // 显示向右箭头时右边距减少 2
    val rightPadding = (paddingRight - (if (showArrow && arrowDirection == FormItemArrowDirection.Right) 2f else 0f))
        .coerceAtLeast(0f)

    // -------- 颜色（默认、按压态）--------
    val finalBgColor = when {
        // The pressed colour needs all three conditions; otherwise bgColor, or white, fills only
        // the row box, because the outer column always paints white.
        isPressed && enablePressEffect && !disabled -> colorResource(R.color.color_pressed)
        else -> bgColor ?: colorResource(R.color.color_FFFFFF)
    }
    // Each null colour parameter falls back to its resource here, so passing a colour fully
    // overrides the default.
    val finalTitleColor = titleColor ?: colorResource(R.color.color_000000)
    val finalPlaceholderColor = placeholderColor ?: colorResource(R.color.color_A9A9A9)
    val finalContentColor = contentColor ?: colorResource(R.color.color_000000)
    val finalTipColor = tipColor ?: colorResource(R.color.color_C4C4C4)
    
    // -------- 点击（禁用时不响应）--------
    val pointerModifier = if (shouldMakeEntireItemClickable) {
        // indication = null removes the ripple, so the only press feedback is the background swap
        // from isPressed; enabled = !disabled stops presses from reaching the source, so a
        // disabled row never highlights.
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = !disabled
        ) {
            handleContentClick()
        }
    } else {
        Modifier
    }

    // Attached to the title group after its titleMarginLeft padding, so that left margin is not
    // part of the tap target.
    val titleClick = if (onTitleClick != null && !shouldMakeEntireItemClickable) {
        Modifier.clickable(
            enabled = !disabled
        ) {
            handleTitleClick()
        }
    } else {
        Modifier
    }

    // The compact style is merged into LocalTextStyle, so every Text below, and any Text inside
    // the slots, drops font padding unless it sets its own style.
    ProvideTextStyle(value = createFormCompactTextStyle) {
        // Stacks the row box and the optional divider; the divider sits outside the box, so it
        // never takes the pressed background.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The box holds the main row, the tip and the overlay as siblings, so the tip and
            // centerSlot are positioned against the full row area rather than against the title or
            // content.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = contentHeight.dp)
                    .background(finalBgColor)
                    .then(pointerModifier),
                contentAlignment = Alignment.TopStart
            ) {
                // 添加左右边距（使用 padding，使背景色能覆盖完整宽度）
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = contentHeight.dp)
                        .padding(
                            start = paddingLeft.dp,
                            end = rightPadding.dp
                        ), // 应用左右边距
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // -------- 标题区域（最小高度并垂直居中）--------
                    Row(
                        modifier = Modifier
                            .heightIn(min = (contentHeight - 1f).coerceAtLeast(0f).dp)
                            .padding(start = titleMarginLeft.dp)
                            .then(titleClick), // 应用标题点击事件
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 标题左侧插槽内容（如 * 号）
                        if (titleLeftSlot != null) {
                            // Runs in the title Row's scope, so a leading mark sits in line with
                            // the title and is vertically centred.
                            titleLeftSlot()
                        }

                        // 主标题
                        Text(
                            text = title,
                            color = finalTitleColor,
                            fontSize = getDisplayService().getFontSize(14f).sp, // 字体大小 14
                            fontWeight = titleFontWeight
                        )

                        // 标题右侧插槽内容
                        if (titleRightSlot != null) {
                            // Wraps the right slot to add a 5dp gap after the title text without
                            // the slot having to pad itself.
                            Row(
                                modifier = Modifier.padding(start = 5.dp), // 左边距为 5
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                titleRightSlot()
                            }
                        }

                    }

                    // weight(1f) gives the content area all width left after the title group, so
                    // long content is truncated with an ellipsis instead of pushing the title. It
                    // is separately clickable only when both handlers are given.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .then(
                                if (onContentClick != null && !shouldMakeEntireItemClickable) {
                                    Modifier.clickable(
                                        enabled = !disabled
                                    ) {
                                        handleContentClick()
                                    }
                                } else {
                                    Modifier
                                }
                            ), // 应用内容容器点击事件（如果提供了 onContentClick 且表单项不是整体可点击，则内容容器可以单独点击）
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 内容区域：如果提供了 contentSlot，使用插槽内容；否则使用默认的 input
                        if (contentSlot != null) {
                            // 使用插槽内容完全替换默认的 input 组件
                            contentSlot()
                        } else {
                            // 决定显示的文本：如果有内容就显示内容，否则显示占位符
                            val displayText = if (content.isNotEmpty()) content else placeholder
                            // Content, title (14) and tip sizes all pass through the display
                            // service before conversion to sp, so they follow the same scaling.
                            val inputFontSize = getDisplayService().getFontSize(contentFontSize).sp
                            // 当显示占位符时（content 为空），使用普通字体；显示实际内容时，使用 contentFontWeight
                            val inputFontWeight = if (content.isNotEmpty()) contentFontWeight else FontWeight.Normal
                            // 当 content 为空时显示占位符文字，使用占位符颜色；当有内容时使用内容颜色
                            val textColor = if (content.isEmpty()) finalPlaceholderColor else finalContentColor

                            // With an empty content, the placeholder is drawn in normal weight and
                            // the placeholder colour. If both are empty, an empty Text still takes
                            // the weighted width, which keeps the arrow pinned to the right end.
                            Text(
                                text = displayText,
                                modifier = Modifier.weight(1f),
                                color = textColor,
                                fontSize = inputFontSize,
                                fontWeight = inputFontWeight,
                                textAlign = TextAlign.End, // 右对齐显示
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1
                            )
                        }

                        // With a right arrow, the row's end padding was reduced by 2, for example
                        // 15 to 13, and clamped at 0, while the divider keeps the full
                        // paddingRight. A placeholder arrow is invisible through alpha 0 but still
                        // takes space, with a 2dp rather than 5dp start gap; if both flags are
                        // true, the arrow is invisible.
                        if (showArrow || showArrowPlaceholder) {
                            // 箭头图标：左边距 5、字体大小 14、颜色 c-8B8B8B
                            // showArrowPlaceholder=true: 透明显示，仅占位（左边距 2）
                            // 两者都为 false: 不显示
                            Icon(
                                symbol = if (arrowDirection == FormItemArrowDirection.Bottom) "\ueab5" else "\ueac3", // 向下箭头 / 右箭头
                                iconSize = 14f,
                                iconColor = colorResource(R.color.color_8B8B8B),
                                modifier = Modifier
                                    .padding(start = if (showArrowPlaceholder) 2.dp else 5.dp)
                                    .alpha(if (showArrowPlaceholder) 0f else 1f) // 箭头占位符不可见
                            )
                        }
                    }
                }

                // 标题小字（提示文本，定位在左下角）
                // 文本起点与标题左端一致：paddingLeft + titleMarginLeft
                if (displayTipText.isNotEmpty()) {
                    // Drawn after the row, so it overlays the row's bottom edge; its start offset
                    // matches the title text, for example paddingLeft 15 plus titleMarginLeft 0
                    // gives 15dp.
                    Text(
                        text = displayTipText,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = (paddingLeft + titleMarginLeft).dp, bottom = 0.dp), // 在 Box 内左下角定位
                        color = finalTipColor,
                        fontSize = getDisplayService().getFontSize(tipFontSize).sp,
                        fontWeight = tipFontWeight
                    )
                }

                // matchParentSize takes the box's size after its other children are measured, so
                // the overlay never enlarges the row; being composed last, it draws above the row
                // and the tip.
                if (centerSlot != null) {
                    // 覆盖整个内容区域，居中摆放插槽内容
                    Box(
                        modifier = Modifier.matchParentSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        centerSlot()
                    }
                }
            }

            // 底部分隔线：高度 0.5、颜色 c-F0F0F0，左右边距与表单项一致
            if (showDivider) {
                // Uses paddingRight, not the arrow-reduced rightPadding, so the line's right edge
                // stays put whether or not an arrow is shown.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = paddingLeft.dp, end = paddingRight.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) stretches the 0.5dp line across the width left between the two
                    // paddings.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(0.5.dp)
                            .background(colorResource(R.color.color_F0F0F0))
                    )
                }
            }
        }
    }
}
