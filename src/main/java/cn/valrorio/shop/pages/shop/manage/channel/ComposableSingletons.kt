/*
 * Holds reusable composable lambdas for lazy-list items, namely two section headers and a fixed
 * spacer. Because they are object fields, each is created once and the same instance is passed on
 * every use.
 */
package cn.valrorio.shop.pages.shop.manage.channel

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    val accountSectionTitle: @Composable LazyItemScope.() -> Unit = {
        ChannelSectionTitle("账本")
    }

    val storeSectionTitle: @Composable LazyItemScope.() -> Unit = {
        ChannelSectionTitle("店铺")
    }

    /**
     * Draws nothing and only reserves a fixed 100 dp gap.
     */
    val sectionSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }
}
