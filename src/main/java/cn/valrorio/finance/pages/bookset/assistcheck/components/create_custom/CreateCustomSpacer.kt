/*
 * Fixed 100 dp vertical gap, drawn as one item of a lazy list.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_custom

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver means this can only be called inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.CreateCustomSpacer() {
    Spacer(Modifier.height(100.dp))
}
