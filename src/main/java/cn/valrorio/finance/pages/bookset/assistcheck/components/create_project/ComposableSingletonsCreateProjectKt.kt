/*
 * Holds one composable lambda that adds a 100 dp tall spacer as a lazy list item. Because it is a
 * val on an object, the same instance is reused on every composition.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCreateProjectKt {
  // Bottom padding item for the form list
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(100.dp))
  }
}
