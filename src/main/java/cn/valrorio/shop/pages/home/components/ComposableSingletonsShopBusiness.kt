/*
 * Supplies a reusable lazy-list item lambda that draws only an 80 dp tall empty spacer, meant for
 * the end of a lazy list.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal val shopBusinessBottomSpacer:
    @Composable
    LazyItemScope.() -> Unit = { Spacer(Modifier.height(80.dp)) }
