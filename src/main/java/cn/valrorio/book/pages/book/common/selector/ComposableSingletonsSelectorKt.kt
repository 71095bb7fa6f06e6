/*
 * Keeps fixed composable item lambdas for the selector's lazy list as single shared values, so
 * each use reuses the same instance.
 */
package cn.valrorio.book.pages.book.common.selector

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$SelectorKt` {
  /**
   * Tip item with a fixed literal text, shown through SelectorTip; it reads no state.
   */
  internal val approverTip: @Composable LazyItemScope.() -> Unit = {
      SelectorTip("\u6ce8\uff1a\u5458\u5de5\u8eab\u4efd\u6210\u5458\u65e0\u6cd5\u4f5c\u4e3a\u5ba1\u6279\u4eba")
    }

  /**
   * Same shape as approverTip, with its own literal text.
   */
  internal val ccTip: @Composable LazyItemScope.() -> Unit = {
      SelectorTip("\u6ce8\uff1a\u5458\u5de5\u8eab\u4efd\u6210\u5458\u65e0\u6cd5\u4f5c\u4e3a\u6284\u9001\u4eba")
    }

  // Bottom padding below the contact list
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.fillMaxWidth().height(100.dp))
    }
}
