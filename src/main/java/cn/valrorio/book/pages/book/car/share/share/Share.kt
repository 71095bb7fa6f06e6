package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item that reserves 50dp at the end of the list and adds the navigation bar inset, so
 * the last rows can scroll clear of the system bar.
 */
val shareSpacer: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(
        modifier = Modifier
            .height(50.dp)
            .navigationBarsPadding()
    )
}
