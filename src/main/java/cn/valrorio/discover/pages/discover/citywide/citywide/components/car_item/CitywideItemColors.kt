package cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item

import androidx.compose.ui.graphics.Color

/**
 * 车辆卡片颜色配置：背景、按下态背景、缩略图背景及标题颜色。
 */
internal data class CitywideItemColors(
    val background: Color,
    val pressed: Color,
    val thumbBackground: Color,
    val title: Color
)
