/*
 * Supplies one reusable lazy-list item that draws an empty 100 dp spacer.
 */
package cn.valrorio.book.pages.book.manage.contacts.shops

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsShopsKt {
    /**
     * Exposed as a plain static field instead of through a getter.
     */
    @JvmField
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }
}
