/*
 * Provides one lazy-list item lambda that renders only 150 dp of empty vertical space; because it
 * is held in an object, it is created once and reused.
 */
package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsStock {
    // Bottom spacer item for the stock list
    val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(150.dp))
    }
}
