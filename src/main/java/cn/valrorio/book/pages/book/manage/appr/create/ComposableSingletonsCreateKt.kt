package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Single reused composable lambda for the create screen's list.
 */
internal object `ComposableSingletons$CreateKt` {
  // Bottom spacer that keeps the last list item clear of the navigation bar
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(120.dp).navigationBarsPadding())
  }
}
