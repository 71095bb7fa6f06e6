/*
 * Holds two composable lambdas for lazy-list items, each drawing an empty box 12 dp wide that
 * serves as horizontal spacing.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPosterKt {
    val posterSpacer1: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.width(12.dp))
    }
    /**
     * Draws the same 12 dp box as posterSpacer1, but is a separate lambda instance.
     */
    val posterSpacer2: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.width(12.dp))
    }
}
