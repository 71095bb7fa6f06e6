package cn.valrorio.valrorio.pages.atest

import androidx.compose.ui.graphics.Color

/** 提示框中的一颗按钮：标题、颜色与点击回调。 */
internal data class PromptButtonItem(
    val title: String,
    val color: Color,
    val onClick: () -> Unit,
)
