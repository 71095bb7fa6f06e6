/*
 * Keeps one lambda instance for a lazy list item that draws a blank spacer 50 dp tall, so every
 * list using it shares that same object.
 */
package cn.valrorio.user.pages.user.corp.corps

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsCorps {
  // 列表底部留白
  internal val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(50.dp))
  }
}
