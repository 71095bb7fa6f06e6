package cn.valrorio.book.pages.book.customer.books

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Empty 50dp item used as bottom spacing in the list
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.height(50.dp))
}
