package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click and share handlers and the composable header of the prize detail screen.
 */

fun noOpAction() {}

/**
 * Matches the (String, Map<*, *>) handler shape taken by setRightSetting and setLike, so it can
 * stand in where the key and payload are not needed.
 */
fun ignoreResult(key: String, payload: Map<*, *>) {}

/**
 * The loading indicator is hidden before the action runs, so the action never runs while it is
 * still showing.
 */
fun hideLoadingThen(action: () -> Unit) {
    Uni.hideLoading()
    action()
}

private fun setRightSetting(state: PrizeDetailPageState, handler: (String, Map<*, *>) -> Unit) {
    state.onRightSettingClick(handler)
}

private fun setLike(state: PrizeDetailPageState, handler: (String, Map<*, *>) -> Unit) {
    state.onLikeClick(handler)
}

/**
 * Returns as soon as the coroutine is launched. The same scope is also handed to
 * shopPrizeDetailShare.
 */
private fun shareDetail(scope: CoroutineScope, state: PrizeDetailPageState, shareController: ShareDrawerController) {
    scope.launch {
        shopPrizeDetailShare(state, scope, shareController)
    }
}

private fun shareDetailWithCallback(
    scope: CoroutineScope,
    state: PrizeDetailPageState,
    shareController: ShareDrawerController,
    handler: (String, Map<*, *>) -> Unit
) {
    scope.launch {
        shopPrizeDetailShareWithCallback(state, scope, shareController, handler)
    }
}

@Composable
private fun PrizeDetailHeader(state: PrizeDetailPageState) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Prize type 2: like first, then draw; 3: like activity; anything else: direct draw
        Text(
            text = when (state.detail.prizeType) {
                2 -> "先点赞后抽奖"
                3 -> "点赞活动"
                else -> "直接抽奖"
            },
            color = colorResource(id = R.color.color_000000),
            fontSize = displayService.getFontSize(18f).sp,
            fontWeight = FontWeight.Bold
        )
        // Skipped when statusText is empty, so an empty "()" is never shown. Only status 1 turns
        // the suffix green; any other status stays black.
        if (state.statusText.isNotEmpty()) {
            Text(
                text = "(${state.statusText})",
                modifier = Modifier.padding(start = 4.dp),
                color = if (state.detail.status == 1) colorResource(id = R.color.color_31B830) else colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
