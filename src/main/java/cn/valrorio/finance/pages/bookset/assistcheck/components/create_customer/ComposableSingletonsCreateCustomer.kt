/*
 * Holds one shared piece of lazy-list item content that adds a fixed empty gap.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_customer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver means this can only run as an item inside a lazy list.
 */
internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(100.dp))
}
