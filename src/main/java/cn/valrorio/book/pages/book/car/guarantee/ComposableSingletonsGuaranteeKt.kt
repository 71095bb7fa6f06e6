package cn.valrorio.book.pages.book.car.guarantee

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the spacer lambda as one shared val, so every use gets the same instance. The 100dp height
 * plus navigation bar padding leaves room under the last list item.
 */
internal object ComposableSingletonsGuaranteeKt {
    // Bottom spacer item that keeps the list content clear of the navigation bar
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp).navigationBarsPadding())
    }

}
