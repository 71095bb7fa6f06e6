/*
 * Holds three prebuilt composable lambdas for lazy-list items in the follow person pages: an
 * empty-search placeholder, a bottom spacer and a reassignment notice. Each is created once in
 * this object, so callers reuse the same instance instead of building a new lambda. Font sizes
 * pass through displayService.getFontSize before becoming sp.
 */
package cn.valrorio.book.pages.book.customer.follow_person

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
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

internal object ComposableSingletonsFollowPersonKt {
    /**
     * Shown when a member search matches nothing: a full-width, 220 dp box centres the grey
     * 13-size label.
     */
    internal val noSearchMemberItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "无搜索成员",
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(13f).sp
            )
        }
    }

    /**
     * Blank 80 dp space meant to sit as the list's last item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(80.dp))
    }

    /**
     * Warns that choosing a follow person moves the customer into that person's "my customers",
     * after which only the new follow person and admins can view it. Line height 18 over font 12
     * spaces wrapped lines.
     */
    internal val followPersonTipItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "温馨提示：选择“跟进人”之后，此客户将自动分配到跟进人“我的客户”里，原跟进人将无法查看此客户，仅新“跟进人”和管理员可以查看此客户。",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 8.dp),
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = displayService.getFontSize(18f).sp
        )
    }
}
