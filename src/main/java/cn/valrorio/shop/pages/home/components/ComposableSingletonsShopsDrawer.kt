/*
 * Provides a lazy-list item lambda that draws a 100 dp empty spacer, taller than the 80 dp spacers
 * in the business and market lists.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal val shopsDrawerBottomSpacer:
    @Composable
    LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(100.dp))
    }
