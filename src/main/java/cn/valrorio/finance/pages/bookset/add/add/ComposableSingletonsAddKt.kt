/*
 * Holds one composable lambda that draws the red delete drawable at 17.5 dp with no content
 * description.
 */
package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.finance.R

object ComposableSingletonsAddKt {
    /**
     * Stored as a val on an object, so every caller reuses this same lambda instance.
     */
    internal val deleteIcon: @Composable (() -> Unit) = @Composable {
        // 删除图标
        Image(
            painter = painterResource(R.drawable.delete_red),
            contentDescription = null,
            modifier = Modifier.size(17.5.dp)
        )
    }
}
