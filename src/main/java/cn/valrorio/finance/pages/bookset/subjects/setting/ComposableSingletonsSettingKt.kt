/*
 * Holds reusable Compose content lambdas for the subject settings screen: a bold 保存 label, an
 * empty-list placeholder and two spacers for lazy list items. Each lambda is created once as a
 * property of this object, so every caller reuses the same instance across recompositions.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

object `ComposableSingletons$SettingKt` {

    /**
     * Because its receiver is BoxScope, it can only be invoked from a Box content block. Its text
     * size is whatever getDisplayService().getFontSize returns for 16f, converted to sp.
     */
    internal val saveLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = "保存",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The full-width box pushes the grey 暂无科目 (no subjects) text 125 dp down and centres it.
     */
    internal val emptyPlaceholder: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 125.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "暂无科目",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13f).sp,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * Adds 100 dp of blank height; secondBottomSpacer below is identical.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }

    internal val secondBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }
}
