/*
 * Supplies fixed composable content for lazy list items on the account statistics page: one lambda
 * shows the loading block with its flag set to true, the other adds a tall filler. Each is stored
 * as a val of type LazyItemScope extension, so callers can pass it as item content without writing
 * the lambda inline.
 */
package cn.valrorio.book.pages.book.statistics.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

/**
 * Because this is an object, each lambda is created once and every caller shares that same value.
 */
internal object ComposableSingletonsAccountKt {
  // List item that shows the account loading block.
  internal val loadingBlockItem: @Composable LazyItemScope.() -> Unit = {
    AccountLoadingBlock(true)
  }

  // Full-width 100dp filler item in the list background color.
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.fillMaxWidth().height(100.dp).background(colorResource(id =
        R.color.color_F0F0F0)))
  }
}
