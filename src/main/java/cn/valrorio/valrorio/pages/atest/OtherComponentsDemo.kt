package cn.valrorio.valrorio.pages.atest

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Rate

/**
 * Private demo block that shows the Rate component inside a DemoCard titled "评分组件 Rate", with
 * fixed sample values.
 */
@Composable
private fun OtherComponentsDemo() {
    // Rate demo
    DemoCard("评分组件 Rate") {
        Rate(
            rating = 4,
            starSize = 20.dp,
            starSpacing = 4.dp
        )
    }
}
