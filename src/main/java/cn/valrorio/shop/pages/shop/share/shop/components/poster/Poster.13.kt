package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.ShareTemplateFontFamily

/**
 * Panel with an editable text box above a row of action buttons. The first two groups pass the
 * same id to onSetIntroduce and onModifyIntroduce (4 and 5), and the last two only take a click.
 */
@Composable
private fun PosterIntroducePanel(
    introduce: String,
    onIntroduceChange: (String) -> Unit,
    onSetIntroduce: (Int) -> Unit,
    onModifyIntroduce: (Int) -> Unit,
    onChangeIntroduce: () -> Unit,
    onCopyIntroduce: () -> Unit,
) {
    // The top padding comes before the background, so the 15dp gap above the panel stays outside
    // the white fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
    ) {
        // The outer padding is applied before height, clip and background, so the grey box is
        // 120dp tall and inset 15dp on every side. With the decoration box's own 10dp padding, the
        // text sits 20dp inside the grey edge.
        PosterTextField(
            value = introduce,
            onValueChange = onIntroduceChange,
            modifier = Modifier
                .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 15.dp)
                .fillMaxWidth()
                .height(120.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(id = R.color.color_F0F0F0))
                .padding(10.dp),
        )
        // 横向滚动操作菜单
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
            content = {
                PosterActionGroup(
                    action = "\u81ea\u5b9a\u4e49\u9996\u6587",
                    tips = "\u957f\u6309\u53ef\u81ea\u5b9a\u4e49\u6a21\u677f",
                    onClick = { onSetIntroduce(4) },
                    onModify = { onModifyIntroduce(4) },
                )
                PosterActionGroup(
                    action = "\u81ea\u5b9a\u4e49\u5c3e\u6587",
                    tips = "\u957f\u6309\u53ef\u81ea\u5b9a\u4e49\u6a21\u677f",
                    onClick = { onSetIntroduce(5) },
                    onModify = { onModifyIntroduce(5) },
                    modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                )
                PosterActionGroup(
                    action = "\u66f4\u6362\u6587\u6848",
                    onClick = onChangeIntroduce,
                    modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                )
                PosterActionGroup(
                    action = "\u590d\u5236\u6587\u6848",
                    onClick = onCopyIntroduce,
                    modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                )
            },
        )
    }
}

/**
 * Plain text field that shows a placeholder while the value is empty. It keeps no state of its
 * own, so typing shows up only once the caller feeds the new value back in.
 */
@Composable
private fun PosterTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The placeholder colour is resolved here, once per composition of this field, rather than
    // inside the placeholder.
    val placeholderColor = colorResource(id = R.color.color_A9A9A9)
    // The placeholder is drawn after innerTextField and uses matchParentSize, so it covers the
    // input area without changing its size. It fades in and out as the value turns empty or not.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = false,
        textStyle = TextStyle(
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontFamily = ShareTemplateFontFamily,
        ),
        cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
        decorationBox = @Composable { innerTextField ->
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(id = R.color.color_F0F0F0))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                        content = {
                            innerTextField()
                            // 内容为空时显示占位提示
                            AnimatedVisibility(
                                visible = value.isEmpty(),
                                modifier = Modifier.matchParentSize(),
                                enter = fadeIn(),
                                exit = fadeOut(),
                                content = {
                                    Text(
                                        text = "请编写文案",
                                        modifier = Modifier.fillMaxWidth(),
                                        style = TextStyle(
                                            color = placeholderColor,
                                            fontSize = getDisplayService().getFontSize(14f).sp,
                                            fontFamily = ShareTemplateFontFamily,
                                        ),
                                        textAlign = TextAlign.Start,
                                    )
                                },
                            )
                        },
                    )
                },
            )
        },
    )
}
