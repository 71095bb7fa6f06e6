package cn.valrorio.book.pages.home.components

import androidx.compose.ui.graphics.Color

/**
 * 浮动操作栏按钮状态
 */
internal data class FloatingActionBarButtonState(
    val show: Boolean = false,
    val color: Color = Color.Transparent
)
