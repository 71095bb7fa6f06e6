/*
 * Holds one shared lazy-list item lambda that draws a fixed 50 dp spacer. Because it is a property
 * of an object, it is built once, and every reference reuses the same instance.
 */
package cn.valrorio.book.pages.book.contract.setting.send

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$SendKt` {
    // Empty space below the last book in the list.
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(50.dp))
    }
}
