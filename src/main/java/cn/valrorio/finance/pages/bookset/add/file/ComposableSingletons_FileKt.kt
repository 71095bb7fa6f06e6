/*
 * Holds one reused composable lambda that draws a bold, centered confirm label, with its color
 * read from a resource and its font size from the display service.
 */
package cn.valrorio.finance.pages.bookset.add.file

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * The lambda takes no receiver, so it fits any plain composable content slot.
 */
internal object `ComposableSingletons$FileKt` {
    // Label of the confirm button.
    internal val confirmLabel: @Composable () -> Unit = {
        Text(
            text = "确定",
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(16.0F).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
