/*
 * Provides fixed Compose text labels: confirm and cancel labels for use inside a Row, plus a bold
 * custom-text title and a placeholder for text input. The row labels take their colors from app
 * color resources. The other two pass base sizes 17 and 14 through getDisplayService().getFontSize
 * before converting the result to sp.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

internal object ComposableSingletonsPricetagKt {
    var confirmLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "确定",
            color = colorResource(R.color.color_C40000)
        )
    }
        /**
         * The setter is private, so code outside this object can read the lambda but cannot
         * replace it.
         */
        private set
    var cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "取消",
            color = colorResource(R.color.color_606060)
        )
    }
        private set
    var customTextLabel: @Composable (() -> Unit) = {
        Text(
            text = "自定义文字",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold
        )
    }
        private set
    /**
     * No color is set here, so Text uses its default color.
     */
    var customTextPlaceholder: @Composable (() -> Unit) = {
        Text(
            text = "请输入自定义文字",
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
        private set
}
