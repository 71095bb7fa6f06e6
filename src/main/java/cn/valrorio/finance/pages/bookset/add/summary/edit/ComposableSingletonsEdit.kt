package cn.valrorio.finance.pages.bookset.add.summary.edit

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Kept separate from the summary singleton, though its body is identical, so changing one list's
 * bottom space leaves the other untouched.
 */
internal object ComposableSingletonsEdit {
  // Bottom padding item at the end of the edit list
  val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(100.dp))
  }
}
