package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

const val HEADER_ID = 0
/**
 * 按钮（居中文本 + 箭头图标）
 * 用于日期选择器等需要居中显示的按钮
 */
@Composable
private fun DateButton(
    text: String,
    onClick: () -> Unit,
) {
    // The clip and the border use the same 4dp radius so the card's corners and its outline line
    // up.
    PressableBox(
        modifier = Modifier.width(125.dp)   // 卡片宽度
            .height(30.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
        backgroundColor = colorResource(R.color.color_FFFFFF),
        onClick = onClick
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The font size goes through displayService, so it follows the app's display scaling,
            // while StatButton uses a fixed 13sp.
            Text(
                text = text,
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The arrow is decorative, so it has no content description.
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier.padding(start = 2.5.dp).size(10.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
@Composable
private fun FilterButton(
    text: String,
    isLeftEdge: Boolean = false,
    onClick: () -> Unit,
) {
    // The left-edge button is the only one with a 15dp rounded press shape and a divider on its
    // right side only; the others get square corners and dividers on both sides.
    val pressModifier = Modifier
        .width(75.dp)   // 卡片宽度
        .height(22.5.dp)
        .pressEffectClickable(
            pressPosition = if (isLeftEdge) PressPosition.Left else PressPosition.Normal,
            edges = if (isLeftEdge) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
            cornerRadius = if (isLeftEdge) 15f.dp else 0.dp,
            backgroundColor = Color.Transparent,
            onClick = onClick
        )
    Row(
        modifier = pressModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier.padding(start = 2.5.dp).size(11.dp),
            contentScale = ContentScale.Fit
        )
    }
}
@Composable
private fun StatButton(
    modifier: Modifier= Modifier,
    text: String,
    isFilled: Boolean = false,
    isPrimaryColor: Boolean = false,
    shape: androidx.compose.foundation.shape.CornerBasedShape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
    onClick: () -> Unit = {},
) {
    // 配色定义
    val (bgColor, contentColor) = when {
        // Order matters: filled and primary must be checked before plain filled, or the primary
        // colours would never be chosen.
        isFilled && isPrimaryColor -> colorResource(R.color.black_242424_alpha) to colorResource(R.color.white_f1f1f1_alpha) // B 主色支持 alpha
        isFilled -> colorResource(R.color.color_1E1E1E) to colorResource(R.color.white_f1f1f1_alpha) // C 背景色需要有 alpha
        isPrimaryColor -> colorResource(R.color.color_FFFFFF) to colorResource(R.color.color_EE6036) // E 按钮主色
        else -> colorResource(R.color.color_FFFFFF) to colorResource(R.color.color_7A7A7A) // F 背景色
    }
    // Filled buttons draw no border. An outlined primary button gets a 1dp accent border, and any
    // other button a thinner 0.5dp grey one.
    val borderStroke = when {
        isFilled -> null
        isPrimaryColor -> BorderStroke(1.dp, colorResource(R.color.color_EE6036)) // E 按钮主色边框
        else -> BorderStroke(0.5.dp, colorResource(R.color.color_DCDCDC)) // F 背景色
    }
    Button(
        onClick = onClick,
        modifier = modifier
            .defaultMinSize(minWidth = 100.dp, minHeight = 21.dp), // 宽度和高度范围
        shape = RectangleShape,
        border = borderStroke,
        colors = ButtonDefaults.buttonColors(
            containerColor = bgColor,
            contentColor = contentColor
        )
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Text stays on one line and ends in an ellipsis when it doesn't fit, so the button's
            // height doesn't change.
            Text(
                text = text,
                textAlign = TextAlign.Center,       // 文本居中
                color = contentColor,               // 按照原色显示（不强制灰色）
                fontSize = 13f.sp,
                overflow = TextOverflow.Ellipsis,   // 超出截断显示 ...
                softWrap = false,                   // 不换行
                maxLines = 1                        // 单行显示
            )
        }
    }
}
