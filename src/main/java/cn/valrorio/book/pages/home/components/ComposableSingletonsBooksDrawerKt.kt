package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Empty space at the end of the books drawer list.
internal val drawerBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(100.dp))
}
