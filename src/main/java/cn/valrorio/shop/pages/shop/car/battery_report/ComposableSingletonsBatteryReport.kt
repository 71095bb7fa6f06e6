/*
 * Holds one shared composable for lazy list items that draws a 12dp vertical gap; as a top-level
 * value, every use gets the same lambda instance.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val `lambda-1408532504` : @Composable (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(12.dp))
}
