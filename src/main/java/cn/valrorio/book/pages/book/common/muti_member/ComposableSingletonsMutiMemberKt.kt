/*
 * Holds one shared composable lambda that adds a 100 dp empty spacer as a lazy-list item.
 */
package cn.valrorio.book.pages.book.common.muti_member

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsMutiMemberKt {
    /**
     * Being an object field, each caller reuses this same lambda instance.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(100.dp))
    }
}
