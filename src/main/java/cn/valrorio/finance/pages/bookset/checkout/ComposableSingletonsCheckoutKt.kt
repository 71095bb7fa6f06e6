/*
 * Holds two fixed composable lambdas that draw colored legend entries and must run inside a
 * FlowRowScope. As object fields, each lambda is created once and then reused.
 */
package cn.valrorio.finance.pages.bookset.checkout

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import cn.valrorio.finance.R

object ComposableSingletonsCheckoutKt {
    // 结账状态图例
    internal val checkoutLegend: @Composable FlowRowScope.() -> Unit = {
        LegendItem(R.color.color_C40000, "未结转损益未结账")
        LegendItem(R.color.color_5496ED, "已结转损益未结账")
        LegendItem(R.color.color_8B8B8B, "已结转损益已结账")
    }

    // 已结账列表的图例
    internal val closedLegend: @Composable FlowRowScope.() -> Unit = {
        LegendItem(R.color.color_8B8B8B, "已结转损益、已结账")
    }
}
