/*
 * Keeps one composable lambda in a singleton object, so lazy lists reuse the same function
 * instance instead of building a new one on each recomposition.
 */
package cn.valrorio.book.pages.book.car.kaipiao

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Height is applied before the inset padding, so the spacer stays 100dp tall and the
 * navigation-bar inset is taken from inside it.
 */
object ComposableSingletonsKaipiao {
    // Trailing list item: empty space above the navigation bar
    internal val navigationBarSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier
            .height(100.dp)
            .navigationBarsPadding())
    }
}
