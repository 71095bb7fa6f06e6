/*
 * Holds two fixed composable item lambdas for a lazy list: a centered empty-state message 150dp
 * below the top, and a 100dp blank spacer.
 */
package cn.valrorio.shop.pages.shop.car.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

object ComposableSingletonsRecords {
    /**
     * Stored as a val on an object, so every use gets the same lambda instance; the item scope
     * parameter is ignored.
     */
    internal val lambda1628628938: @Composable (LazyItemScope) -> Unit = { _ ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 150.dp),
            contentAlignment = Alignment.Center
        ) {
            // 14sp message saying there are no price adjustment records yet, in the color_8B8B8B
            // resource color.
            Text(text = "暂无调价记录", color = colorResource(id = R.color.color_8B8B8B), fontSize = 14.sp)
        }
    }

    /**
     * Blank fixed-height item with no content.
     */
    internal val lambda568293669: @Composable (LazyItemScope) -> Unit = { _ ->
        Spacer(Modifier.height(100.dp))
    }
}
