/*
 * Holds one composable lambda for a lazy list: a full-width spacer whose total height is the
 * navigation-bar inset plus 20 dp, because the padding is applied before the height.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being an object, it creates the lambda once and every caller shares it.
 */
internal object `ComposableSingletons$InvestmentKt` {
    // Bottom list item that keeps the content clear of the navigation bar.
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(20.dp)
        )
    }
}
