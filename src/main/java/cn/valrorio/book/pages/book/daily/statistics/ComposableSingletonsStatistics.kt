/*
 * Gray full-width separators for lazy lists, kept as composable lambdas with a LazyItemScope
 * receiver so a lazy list can take them directly as item content. They hold no state, and each
 * reads color_F0F0F0 through colorResource when it is composed, so the color follows the current
 * resources.
 */
package cn.valrorio.book.pages.book.daily.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

/**
 * Because these are vals of an object, each lambda is built once and the same instance is reused
 * wherever it is passed.
 */
object ComposableSingletonsStatistics {

    /**
     * A full-width 5.dp gap in color_F0F0F0; graySpacer10 and graySpacer20 differ only in height,
     * 10.dp and 20.dp.
     */
    internal val graySpacer5: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(5.dp)
            .background(colorResource(R.color.color_F0F0F0)))
    }

    internal val graySpacer10: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .background(colorResource(R.color.color_F0F0F0)))
    }

    internal val graySpacer20: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .background(colorResource(R.color.color_F0F0F0)))
    }
}
