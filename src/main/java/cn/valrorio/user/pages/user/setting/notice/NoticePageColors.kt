/*
 * Bundles the page's seven colors so a single value carries the whole palette to each row.
 */
package cn.valrorio.user.pages.user.setting.notice

import androidx.compose.ui.graphics.Color

internal data class NoticePageColors(
    val background: Color,
    val cardBackground: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val mutedText: Color,
    val divider: Color,
    val navText: Color,
)
