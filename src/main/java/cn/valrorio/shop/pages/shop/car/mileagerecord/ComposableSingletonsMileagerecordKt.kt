/*
 * Holds one lazy-list item lambda that adds a fixed 12 dp vertical gap, which can be reused as
 * spacing between list rows.
 */
package cn.valrorio.shop.pages.shop.car.mileagerecord

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsMileagerecordKt {
    val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(12.dp))
    }
}
