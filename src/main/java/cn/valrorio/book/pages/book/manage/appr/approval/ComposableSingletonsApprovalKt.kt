/*
 * Holds two fixed composable lambdas that serve as lazy-list item content: one shows the
 * empty-flow view and the other pads the list's bottom.
 */
package cn.valrorio.book.pages.book.manage.appr.approval

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$ApprovalKt` {
  /**
   * Renders EmptyFlowView as one list item; because it is a val on an object, the same lambda
   * instance is reused each time.
   */
  internal val emptyFlowItem: @Composable LazyItemScope.() -> Unit = {
    EmptyFlowView()
  }

  // Bottom spacer that keeps the last list item clear of the navigation bar
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.fillMaxWidth().height(180.dp).navigationBarsPadding())
  }
}
