package cn.valrorio.book.pages.book.common.customer_filter

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lazy list item content that only adds 120.dp of vertical space.
internal val customerFilterBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(120.dp))
}
