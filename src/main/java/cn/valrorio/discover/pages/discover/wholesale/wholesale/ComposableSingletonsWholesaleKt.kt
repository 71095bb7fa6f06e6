package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Holds the composable lambda as a single shared instance, so the same empty-state content object
 * is reused on every recomposition.
 */
internal object ComposableSingletonsWholesaleKt {
    // Item content shown by SmoothPagedList when there are no rows.
    internal val emptyStateItem: @Composable (LazyItemScope.() -> Unit) = {
        EmptyState()
    }
}
