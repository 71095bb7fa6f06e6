/*
 * Shows a full-screen dimmed dialog where the user picks one of three kinds of book to create,
 * then confirms or cancels. The parent owns visibility through show and onShowChange, and
 * CreateBooks draws nothing when show is false. Tapping an option only updates the local
 * chooseType state, which drives each CreateBooksOptionItem's highlight and icon. Confirm hides
 * the dialog first, then, on the caller's coroutine scope, calls onNavigate with a route and
 * argument map chosen from the selected type.
 */
package cn.valrorio.book.pages.book.common.create_books

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * CreateBooks（新建类型弹窗）
 * 提供“新建”入口（默认账本/总览账本/账套），确定后通过 onNavigate 跳转到对应的新建页面。
 */
@Composable
fun CreateBooks(
    show: Boolean,
    scope: CoroutineScope,
    modifier: Modifier = Modifier,
    onShowChange: (Boolean) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // 让组件完全由父组件控制显示与隐藏；show=false 时不做任何绘制与交互拦截
    if (!show) return

    // 默认选中“默认账本”（type=0）
    val chooseType = remember { mutableIntStateOf(0) }

    // The list is built once each time the dialog enters composition. Each option's type is the
    // value stored in chooseType and later switched on in confirm(), so type numbers must stay
    // distinct and match the when branches.
    val options = remember {
        listOf(
            CreateBooksOption(
                type = 0,
                prefix = "新建",
                name = "默认账本",
                tip = "默认账本：具有账本所有功能。"
            ),
            CreateBooksOption(
                type = 1,
                prefix = "新建",
                name = "总览账本",
                tip = "总览账本：仅可查看和统计！没有上架车辆等功能。总览账本适用于有分店的或连锁企业，可以把“默认账本”信息同步到“总览账本”统一查看和管理。"
            ),
            CreateBooksOption(
                type = 2,
                prefix = "新建",
                name = "账套",
                tip = "账套：是专业会计使用的财税系统。如果企业暂时没有专职会计，暂时无需使用账套；如果有专职会计，建议创建“账套”后把会计添加到“账套成员”里。"
            )
        )
    }

    // 弹窗主体使用的交互源（配合 indication = null，不出现水波纹）
    val noRipple = remember { MutableInteractionSource() }

    // Closing only reports false to the parent, and the dialog disappears when the parent
    // recomposes with show=false. Because the early return then skips the remember calls,
    // chooseType is dropped and a reopened dialog starts again on type 0.
    fun close() {
        onShowChange(false)
    }

    fun confirm() {
        // The selection is copied to a plain Int before close(), so the launched block does not
        // depend on state that leaves composition once the dialog is hidden.
        val type = chooseType.intValue
        close()
        // Navigation runs on the caller's scope, 80 ms after the hide request; if that scope is
        // cancelled during the delay, onNavigate is never called.
        scope.launch {
            delay(80)
            // For example, type 1 yields the route pages/book/manage/create/create with
            // {type=all}, and type 0 uses the same route with no arguments. The else branch sends
            // 2, or any other value, to the bookset route.
            when (type) {
                0 -> {
                    onNavigate("pages/book/manage/create/create", emptyMap())
                }

                1 -> {
                    onNavigate("pages/book/manage/create/create", mapOf("type" to "all"))
                }

                else -> {
                    onNavigate("pages/bookset/manage/create/create", emptyMap())
                }
            }
        }
    }

    // 覆盖层：点击背景关闭弹窗
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(
                onClick = { close() }),
        contentAlignment = Alignment.Center
    ) {
        // 弹窗主体：点击不冒泡，避免点到主体关闭
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .widthIn(max = 380.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable(
                    onClick = {},
                    indication = null,
                    interactionSource = noRipple
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 标题
            Text(
                text = "选择新建类型",
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 25.dp, bottom = 16.dp)
            )

            // 选项区域
            options.forEachIndexed { index, option ->
                CreateBooksOptionItem(
                    option = option,
                    selected = chooseType.intValue == option.type,
                    onClick = { chooseType.intValue = option.type }
                )
                // With three options this places dividers after indexes 0 and 1 only; no divider
                // follows the last item, since the button row draws its own top line.
                if (index < options.lastIndex) {
                    DividerLine()
                }
            }

            // 底部按钮区域（高度 55dp，中间竖线分隔）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp)
                    .drawBehind {
                        // 顶部 0.5dp 分隔线（#DCDCDC）
                        drawLine(
                            color = Color(0xFFDCDCDC),
                            start = Offset(0f, 0f),
                            end = Offset(size.width, 0f),
                            strokeWidth = 0.5.dp.toPx()
                        )
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The cancel and confirm cells both take weight 1f, so they split the row width
                // left after the 0.5dp separator equally.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(55.dp)
                        .clickable(
                            onClick = { close() }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "取消",
                        color = colorResource(id = R.color.color_000000),
                        fontSize = displayService.getFontSize(16f).sp
                    )
                }
                // 竖线分隔符（居中放置）
                Box(
                    modifier = Modifier
                        .width(0.5.dp)
                        .height(55.dp)
                        .background(colorResource(id = R.color.color_DCDCDC))
                )
                // Only this cell starts navigation; the backdrop tap and the cancel cell both call
                // close() alone.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(55.dp)
                        .clickable(
                            onClick = { confirm() },
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "确定",
                        color = Color(0xFFC40000),
                        fontSize = displayService.getFontSize(16f).sp
                    )
                }
            }
        }
    }
}

/**
 * Renders one option as a tappable block: a title row with the prefix, the name and a check icon,
 * then the tip text below. It keeps no state of its own; selected and onClick come from
 * CreateBooks, which decides highlighting by comparing chooseType with the option's type.
 */
@Composable
private fun CreateBooksOptionItem(
    option: CreateBooksOption,
    selected: Boolean,
    onClick: () -> Unit
) {
    // clickable is applied before padding, so the padded margin around the content also responds
    // to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 标题行（无需 baseline 对齐）
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted inner row takes all spare width, which pushes the check image to the
            // right edge.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 前缀
                Text(
                    text = option.prefix,
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(20f).sp,
                    fontWeight = FontWeight.Bold
                )
                // Only the name changes colour with selected; the prefix stays in the fixed
                // colour.
                Text(
                    text = option.name,
                    color = if (selected) Color(0xFFC40000) else colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(20f).sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
            // The drawable switches between toggle_check and toggle_bg with selected.
            // contentDescription is null, so this image does not announce the selection.
            Image(
                painter = painterResource(
                    id = if (selected) R.drawable.toggle_check else R.drawable.toggle_bg
                ),
                contentDescription = null,
                modifier = Modifier.width(20.dp).height(20.dp)
            )
        }

        // 提示（适度提升行距）
        Text(
            text = option.tip,
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(18f).sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        )
    }
}
