/*
 * Draws the coupon page's footer notes as small grey full-width text, with the font size and line
 * height both scaled by displayService.
 */
package cn.valrorio.payment.pages.payment.coin_shop.select_coupon

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.payment.R

/**
 * The notes under the coupon list: how coin coupons are counted against the payment.
 */
@Composable
internal fun CashierWarningFooter(content: String) {
    // The line height is scaled like the font, so wrapped notes keep their spacing at any display
    // scale.
    Text(
        text = content,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(12f).sp,
        lineHeight = displayService.getFontSize(18f).sp
    )
}
