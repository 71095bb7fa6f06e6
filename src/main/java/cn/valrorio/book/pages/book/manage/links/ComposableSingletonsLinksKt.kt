/*
 * Holds one shared composable lambda that adds a blank 200 dp spacer as a lazy list item; being an
 * object property, it is created once and reused.
 */
package cn.valrorio.book.pages.book.manage.links

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsLinksKt {
    // Bottom spacer item of the links list
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(200.dp))
    }
}
