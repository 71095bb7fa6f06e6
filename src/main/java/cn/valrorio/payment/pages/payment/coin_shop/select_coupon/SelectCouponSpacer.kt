/*
 * Adds a 96 dp tall empty box as a lazy list item, leaving fixed blank space among the coupon
 * selection items.
 */
package cn.valrorio.payment.pages.payment.coin_shop.select_coupon

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SelectCouponSpacer() = Box(Modifier.height(96.dp))
