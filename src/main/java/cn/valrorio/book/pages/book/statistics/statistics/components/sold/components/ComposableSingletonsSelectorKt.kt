/*
 * Keeps one composable lambda that draws a full-width 20dp spacer and can only be called inside a
 * lazy list item scope.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Because this is an object, its property is built once, so every caller gets the same lambda
 * instance.
 */
object ComposableSingletonsSelectorKt {
  // Full-width 20dp spacer used as a list item in the selector
  internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(
      modifier = Modifier
        .fillMaxWidth()
        .height(20.dp)
    )
  }
}
