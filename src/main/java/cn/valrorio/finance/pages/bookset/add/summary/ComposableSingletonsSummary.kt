package cn.valrorio.finance.pages.bookset.add.summary

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A single shared lambda instance is reused across recompositions instead of building a new one
 * each time. The 100.dp spacer keeps the final summary row from sitting flush against the bottom
 * edge.
 */
internal object ComposableSingletonsSummary {
  // Bottom padding item at the end of the summary list
  val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(100.dp))
  }
}
