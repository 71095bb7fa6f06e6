/*
 * An empty gap of a fixed 150 dp, used as an item in a lazy list.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.FapiaoFilterSpacer() {
    // Because this is a LazyItemScope extension, it can only be called from inside a lazy list
    // item block.
    Spacer(modifier = Modifier.height(150.dp))
}
