package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

@Composable
fun CarIntroduceContent(
    modelName: String,
    defaultModelName: String,
    introduce: String,
    onIntroduceChange: (String) -> Unit,
    selectedModelIndex: Int? = null,
    isAutoSaving: Boolean = false,
    onSelectIndex: (Int) -> Unit = {},
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 0 为自定义车型，1 为默认车型
            when (selectedModelIndex) {
                // With no selection, both choices are offered; 0 leaves only the custom button, 1
                // keeps both, and any other value leaves only the default.
                null -> {
                    ModelButton(text = modelName, onClick = { onSelectIndex(0) })
                    ModelButton(text = defaultModelName, onClick = { onSelectIndex(1) })
                }
                0 -> {
                    ModelButton(text = modelName, onClick = { onSelectIndex(0) })
                }
                1 -> {
                    ModelButton(text = modelName, onClick = { onSelectIndex(0) })
                    ModelButton(text = defaultModelName, onClick = { onSelectIndex(1) })
                }
                else -> {
                    ModelButton(text = defaultModelName, onClick = { onSelectIndex(1) })
                }
            }
        }
        BasicTextField(
            value = introduce,
            onValueChange = { next ->
                if (!isAutoSaving) {
                    onIntroduceChange(next)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // isBlank also treats whitespace-only text as empty, so the hint stays visible
                    // until something other than spaces is typed.
                    if (introduce.isBlank()) {
                        Text(
                            text = "填写车辆介绍",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(13f).sp,
                            lineHeight = displayService.getFontSize(19f).sp,
                        )
                    }
                    // Drawn after the hint, so the typed text and cursor sit over it in the same
                    // top-start box.
                    innerTextField()
                }
            },
        )
    }
}

// 子组件 ModelButton（可复用，无间距）
@Composable
private fun ModelButton(
    text: String,
    onClick: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SmallOutlinedButton(
            text = text,
            modifier = Modifier.height(24.dp),
            minWidth = 4.dp,
            onClick = onClick,
        )
        // alpha(0f) hides the label but keeps its height, so every button reserves the same space
        // below it.
        Text(
            text = "编辑",
            style = createFormCompactTextStyle,
            // alpha 为 0，仅用于占位
            modifier = Modifier
                .padding(top = 0.dp)
                .alpha(0f),
            fontSize = displayService.getFontSize(9f).sp,
        )
    }
}
