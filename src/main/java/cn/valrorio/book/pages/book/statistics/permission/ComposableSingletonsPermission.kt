/*
 * Keeps one composable lambda for a lazy-list item slot in a singleton object, so every use shares
 * the same instance rather than building a new lambda.
 */
package cn.valrorio.book.pages.book.statistics.permission

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * The notice's font size goes through displayService.getFontSize with a base of 13, so it follows
 * that service's scaling; the text fills the row width, centered, with 20 dp above and below.
 */
object ComposableSingletonsPermission {
    // Shown in place of the list when the employee role lacks this permission.
    internal val noPermissionText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "员工身份无此权限",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp, bottom = 20.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(13.0f).sp,
            textAlign = TextAlign.Center,
        )
    }
}
