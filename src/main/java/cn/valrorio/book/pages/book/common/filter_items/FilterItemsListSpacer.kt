package cn.valrorio.book.pages.book.common.filter_items

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Full-width 20dp gap used as a list item in the filter items list.
internal val filterItemsListSpacer: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().height(20.dp))
}
