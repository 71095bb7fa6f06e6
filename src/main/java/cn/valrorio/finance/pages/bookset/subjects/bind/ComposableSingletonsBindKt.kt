/*
 * Holds one shared composable lambda that draws a full-width spacer, 50dp tall, painted with the
 * color_F0F0F0 resource. It is meant to be the trailing item of a lazy list.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.finance.R

@Suppress("UnusedReceiverParameter", "unused")
internal object ComposableSingletonsBindKt {

    /**
     * As a val on an object, this returns the same lambda instance every time it is read.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(colorResource(id = R.color.color_F0F0F0)),
        )
    }
}
