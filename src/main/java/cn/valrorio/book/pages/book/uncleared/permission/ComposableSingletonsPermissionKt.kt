/*
 * Holds two fixed composable lambdas that serve as lazy-list items: a tip row above the members
 * and a placeholder for when there are none. Every font size is passed through
 * getDisplayService().getFontSize before it becomes sp.
 */
package cn.valrorio.book.pages.book.uncleared.permission

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

object ComposableSingletonsPermissionKt {
    /**
     * The tip row is a fixed 30dp tall and full width; its line height is built from 30f, while
     * its font size is built from only 12f.
     */
    internal val permissionTipItem: @Composable LazyItemScope.() -> Unit = {
        val modifier = Modifier.fillMaxWidth().height(30.dp)
        val sp = getDisplayService().getFontSize(12f).sp
        val sp2 = getDisplayService().getFontSize(30f).sp
        Text(
            "打开权限的成员，可以一次性结清其他成员的未付款或未收款",
            modifier = modifier,
            color = colorResource(R.color.color_C40000),
            fontSize = sp,
            textAlign = TextAlign.Center,
            lineHeight = sp2,
        )
    }

    /**
     * This is the empty-state item: a full-width box 180dp tall that centres its label both
     * horizontally and vertically.
     */
    internal val emptyContactsItem: @Composable LazyItemScope.() -> Unit = {
        val modifier = Modifier.fillMaxWidth().height(180.dp)
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            // The size is read inside the Box content, so the label alone uses the 15f-based size.
            val sp = getDisplayService().getFontSize(15f).sp
            Text("暂无成员", color = colorResource(R.color.color_454545), fontSize = sp)
        }
    }
}
