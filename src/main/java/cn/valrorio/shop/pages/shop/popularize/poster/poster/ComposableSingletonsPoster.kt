/*
 * Holds two shared composable lambdas, each drawing a fixed-height vertical spacer as a lazy list
 * item, so callers reuse one stored instance rather than building a new lambda.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * @Title:  ComposableSingletonsPoster.kt
 */
internal object ComposableSingletonsPoster {

    /**
     * Adds 50 dp of empty height; the LazyItemScope receiver limits it to lazy list item content.
     */
    val spacerItem50: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(50.dp))
    }

    /**
     * Like spacerItem50 but 160 dp tall.
     */
    val spacerItem160: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(160.dp))
    }

}
