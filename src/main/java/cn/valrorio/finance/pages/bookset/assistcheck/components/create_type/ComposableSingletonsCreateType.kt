/*
 * Supplies a fixed 100dp vertical gap that can only be placed inside a lazy list item, because the
 * function extends LazyItemScope.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_type

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CreateTypeSpacer() {
    Spacer(modifier = Modifier.height(100.dp))
}
