/*
 * Keeps two composable lambdas as shared values for the balance screen. One is a lazy-list footer
 * that calls LoadMore with false and two status texts. The other is a delete icon drawn inside a
 * BoxScope.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.LoadMore
import cn.valrorio.finance.R

/**
 * Because the lambdas are vals in an object, each is created once and every caller reuses that
 * same instance.
 */
object ComposableSingletonsBalance {
    // Footer row shown at the end of the list
    internal val loadMoreFooter: @Composable LazyItemScope.() -> Unit =
        {
            LoadMore(false, loadingText = listOf("正在拼命拉取...", "-- 没有更多了 --"))
        }

    // Centered delete icon inside a pressable box
    internal val deleteIcon: @Composable BoxScope.() -> Unit = {
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            // The icon is 14 dp with Fit scaling, centered in a box that fills its parent, so it
            // stays centered whatever the parent size. It has no content description.
            Image(
                painterResource(R.drawable.delete_old),
                contentDescription = null,
                Modifier.size(14.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
