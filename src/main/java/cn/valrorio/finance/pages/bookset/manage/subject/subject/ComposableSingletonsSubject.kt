/*
 * Holds two reusable lazy-list items for the subject list: a centred grey empty-data notice set
 * 150 dp down, and a 50 dp full-width blank box.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * 科目列表中复用的列表项：空数据提示与底部留白
 */
internal object ComposableSingletonsSubject {
    /**
     * The font size comes from getDisplayService().getFontSize(12.0f), called each time the item
     * composes, instead of a fixed 12.sp.
     */
    val emptyItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "暂无数据",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 150.dp),
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12.0f).sp,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Because these are vals on an object, each lambda is built once and shared by every list that
     * adds it as an item.
     */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().height(50.dp))
    }
}
