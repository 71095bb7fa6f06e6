/*
 * Defines two lazy-list item bodies for the car label list: a message shown when no search item
 * matches, and a trailing spacer.
 */
package cn.valrorio.book.pages.book.car.car_label

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * These are top-level values, so each list reuses the same lambda instance and does not build a
 * new one on every composition.
 */
val noSearchResultItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // The font size goes through displayService from a base of 14 before it becomes sp.
    Text(
        text = "无搜索项目",
        modifier = Modifier.padding(top = 150.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(14F).sp
    )
}

val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // Leaves 20dp of space after the last row.
    Spacer(Modifier.height(20.dp))
}
