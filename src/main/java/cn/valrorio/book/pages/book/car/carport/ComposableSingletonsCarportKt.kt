/*
 * Keeps one shared composable lambda that ends the list with a full-width, 100 dp spacer that also
 * applies navigation bar padding. Because the lambda lives in an object, every use shares that
 * single instance rather than building a new lambda on each composition.
 */
package cn.valrorio.book.pages.book.car.carport

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCarportKt {
    // Bottom spacer that keeps the last list row clear of the navigation bar
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(100.dp)
                .navigationBarsPadding()
        )
    }
}
