/*
 * Holds two composable lambdas for lazy list items in the contract filter: an empty-search message
 * and a bottom spacer. Each is one lambda instance stored as a field of a singleton object, so
 * every list that uses it shares the same instance.
 */
package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

internal object ComposableSingletonsContractFilterKt {
    // List item shown when the member search has no results
    internal val noSearchMemberItem: @Composable LazyItemScope.() -> Unit =
        {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .padding(top = 150.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The 180dp box minus its 150dp top padding leaves 30dp for this text, centred at
                // the top. The base size of 14 goes through the display service before it becomes
                // sp.
                Text(
                    text = "无搜索成员",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                )
            }
        }

    // Bottom spacing item of the list
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(100.dp))
        }
}
