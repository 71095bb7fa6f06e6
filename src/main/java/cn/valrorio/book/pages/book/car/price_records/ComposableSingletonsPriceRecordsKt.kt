/*
 * Holds two fixed composable item bodies for a lazy list of price records: a centred grey
 * placeholder message and a 100dp bottom spacer. Since both are vals of an object, each lambda
 * instance is created once and the same one is passed on every use.
 */
package cn.valrorio.book.pages.book.car.price_records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

internal object ComposableSingletonsPriceRecordsKt {
    /**
     * The 150dp top padding pushes the message down from the top of the list, while the Box's full
     * width and centre alignment keep it horizontally centred.
     */
    val emptyStateLambda: @Composable LazyItemScope.
        () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 0.dp, top = 150.dp, end = 0.dp, bottom = 0.dp
                ),
            contentAlignment = Alignment.Center
        ) {
            // The 13f base is passed through getDisplayService().getFontSize before becoming sp,
            // so the final size depends on that service.
            Text(
                text = "暂无调价记录",
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13f).sp,
            )
        }
    }

    val spacerLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }
}
