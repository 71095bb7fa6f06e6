/*
 * Keeps fixed composable lambdas for confirm and cancel button contents and a custom-text
 * placeholder, so callers reuse one stored object for each.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

internal object ComposableSingletonsDownload {
    /**
     * Runs in RowScope so it can be passed straight in as a button's content; the label is a fixed
     * red.
     */
    internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
        Text("确定", color = Color(0xFFC40000))
    }

    /**
     * The gray comes from app resources, so it is read during composition.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("取消", color = colorResource(R.color.color_606060))
    }

    /**
     * The size is passed through displayService.getFontSize from a base of 14 and then used as sp.
     */
    internal val customTextPlaceholder: @Composable () -> Unit = {
        Text(
            "请输入自定义文字",
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}
