/*
 * Holds two composable lambdas used as rows of a lazy list: a red, bold warning header that
 * reports the opening balance is unbalanced, and a blank spacer. Both are extensions on
 * LazyItemScope, so they can only run inside a lazy list item.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step1

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * 期初结账步骤1 UI 常量
 */
internal object ComposableSingletonsStep1 {
    /**
     * The full-width box is fixed at 150 dp high and centres the message both ways.
     */
    val step1Header: @Composable LazyItemScope.() -> Unit = {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
        ) {
            // The base size 17 goes through the display service before becoming sp, so on-screen
            // size follows whatever scaling that service returns.
            Text(
                "期初不平衡，请处理！",
                color = colorResource(R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Adds 90 dp of empty vertical space as a separate list item.
     */
    val step1Spacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(90.dp)) }
}
