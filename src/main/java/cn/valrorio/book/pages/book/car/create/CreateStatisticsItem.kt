package cn.valrorio.book.pages.book.car.create

import androidx.compose.ui.graphics.Color

// 统计项：标题、数值、显示颜色以及点击后跳转的目标标签页。
internal data class CreateStatisticsItem(
    val title: String,
    val value: String,
    val color: Color,
    val targetTab: Int
)
