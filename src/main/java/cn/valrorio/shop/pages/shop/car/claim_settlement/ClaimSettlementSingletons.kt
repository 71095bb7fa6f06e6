/*
 * Shared lazy-list item content that draws a fixed 12 dp vertical gap, defined once at top level
 * so the same lambda object is handed over each time it is used.
 */
package cn.valrorio.shop.pages.shop.car.claim_settlement

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val spacerItemContent: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(12.dp))
}
