/*
 * Supplies a pager page renderer that shows one banner image per page index, scaled to fill the
 * full width.
 */
package cn.valrorio.discover.pages.discover.qimoyi.qimoyi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

internal object ComposableSingletonsQimoyi {
  /**
   * The renderer is created once with the object, and page indexes QimoyiBanners directly with no
   * bounds check here.
   */
  public val lambda1218770314: @Composable PagerScope.(Int) -> Unit =
      { page ->
    AsyncImage(
        model = QimoyiBanners[page],
        contentDescription = null,
        modifier = Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth,
        )
  }
}
