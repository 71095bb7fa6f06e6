/*
 * Holds one shared composable lambda that a lazy list can add as an item, so the spacer is built
 * once in an object.
 */
package cn.valrorio.book.pages.book.customer.selector

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being an object, the lambda is a single instance, and every list adding it gets that value.
 */
internal object ComposableSingletonsSelectorKt {
    // Bottom spacer item of the member list
    val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp)
        )
    }
}
