/*
 * Lists the shops owned by the signed-in user for one `target` and lets the user tap each shop to
 * add it to or remove it from that target's omitted store IDs. On first composition the target is
 * checked, and then `loadData` fills `shopList` and `omits` in one coroutine. Each tap in
 * `toggleShop` builds the next full set of IDs and saves it through `paymentService`. The local
 * state changes only after the save succeeds, and `fireRefresh` then publishes it. The back button
 * publishes the current set before leaving, whether or not anything changed.
 */
package cn.valrorio.payment.pages.payment.sms

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Event key shared by every `fireRefresh` call; the payload holds the target and the omitted IDs
 * as a list.
 */
private const val SMS_OMIT_REFRESH_EVENT = "payment.sms.omit.refresh"

private val logger = Logger("PaymentSmsOmit")

/**
 * 短信排除门店设置页：列出当前用户名下的门店，开关控制该门店是否被排除。
 */
@Composable
fun SmsOmitPage(map: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    // Keyed on `map`, so the value is parsed again only when a new map arrives; both the launch
    // check and `loadData` treat values of zero or below as invalid.
    val target = remember(map) { map["target"].asLong() }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    var shopList by remember { mutableStateOf<List<Shop>>(emptyList()) }
    var omits by remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Separates "still loading" from "loaded with no shops". It is set in `finally`, so a failed
    // load still ends with the empty message rather than a blank list.
    var loaded by remember { mutableStateOf(false) }

    val colorF0F0F0 = colorResource(R.color.color_F0F0F0)
    val colorFFFFFF = colorResource(R.color.color_FFFFFF)
    val color333333 = colorResource(R.color.color_333333)
    val color606060 = colorResource(R.color.color_606060)
    val colorDCDCDC = colorResource(R.color.color_DCDCDC)

    // Reads `omits` when it is called, so calling it right after `omits = nextOmits` publishes the
    // updated set.
    fun fireRefresh() {
        EventUtil.fireSticky(
            SMS_OMIT_REFRESH_EVENT,
            mapOf(
                "target" to target,
                "omits" to omits.toList()
            )
        )
    }

    // Sends the whole next set, not a change. For example, with `omits` = {3, 7}, tapping shop 7
    // saves {3} and shows "已开启", while tapping shop 5 saves {3, 5, 7}. Shops whose `storeId` is
    // zero or below are ignored.
    fun toggleShop(shop: Shop) {
        val storeId = shop.storeId.toLong()
        if (storeId <= 0L) return

        val wasOmit = omits.contains(storeId)
        val nextOmits = if (wasOmit) omits - storeId else omits + storeId

        scope.launch {
            Uni.showLoading()
            val result = paymentService.saveSmsOmits(target, nextOmits.toList())
            // Runs before the result is checked, so the loading indicator closes for both a
            // success and a returned failure.
            Uni.hideLoading()
            if (result.success) {
                // Assigned only on success, so on failure the toggle image keeps its old state.
                omits = nextOmits
                fireRefresh()
                Uni.showSuccessToast(if (wasOmit) "已开启" else "已关闭")
            } else {
                // Uses the generic text when the service returns a blank message.
                Uni.showFailToast(result.message.ifBlank { "操作失败" })
            }
        }
    }

    // Keeps only shops whose owner ID equals the runtime user ID. If `getSmsOmits` throws after
    // `shopList` is assigned, the shops still show, but `omits` stays empty and every toggle
    // appears in the not-omitted state.
    fun loadData() {
        if (target <= 0L) return
        scope.launch {
            try {
                val currentUid = userService.getRuntimeUserId()
                val all = shopService.getShopList()
                shopList = all.filter { it.owner.userId.toLong() == currentUid }
                omits = paymentService.getSmsOmits(target).toSet()
            } catch (e: Exception) {
                logger.error("[PaymentSmsOmit] loadData error", e.message)
            } finally {
                loaded = true
            }
        }
    }

    // Keyed on `Unit`, so it runs once per entry into the composition. An invalid target shows a
    // toast and navigates back without loading anything.
    LaunchedEffect(Unit) {
        if (target <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        loadData()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorF0F0F0)
    ) {
        // Fires the refresh before `onBack` so that listeners receive the final set on exit.
        NavBar(
            title = "设置店铺使用权限",
            navBackgroundColor = colorFFFFFF,
            titleColor = color333333,
            backIconColor = color333333,
            onBackClick = {
                fireRefresh()
                onBack()
            }
        )

        // `weight(1f)` gives this scrolling area the height left below the nav bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorF0F0F0)
                .verticalScroll(scrollState)
                .navigationBarsPadding()
        ) {
            // Before loading finishes, the list is empty and `loaded` is false, so neither the
            // message nor any rows are drawn.
            if (shopList.isEmpty() && loaded) {
                Text(
                    text = "暂无可设置店铺",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 150.dp),
                    textAlign = TextAlign.Center,
                    fontSize = displayService.getFontSize(15f).sp,
                    color = color606060
                )
            } else {
                shopList.forEach { shop ->
                    val isOmit = omits.contains(shop.storeId.toLong())
                    SmsOmitShopRow(
                        shop = shop,
                        omitted = isOmit,
                        cardBackground = colorFFFFFF,
                        primaryTextColor = color333333,
                        dividerColor = colorDCDCDC,
                        onClick = { toggleShop(shop) }
                    )
                }
            }
            // Adds fixed space below the last row or below the empty message.
            Spacer(modifier = Modifier.height(100.dp))
        }
    }
}

/**
 * A stateless row: the caller decides `omitted` and handles taps, and the whole 60dp row is the
 * click target. A 0.5dp divider is drawn after each row.
 */
@Composable
private fun SmsOmitShopRow(
    shop: Shop,
    omitted: Boolean,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(cardBackground)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .height(60.dp)
                .padding(start = 15.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = shop.storeName,
                fontSize = displayService.getFontSize(17f).sp,
                color = primaryTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Bold
            )
            Image(
                painter = painterResource(getShopRoleIcon(shop)),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 1.dp, top = 2.dp, end = 10.dp)
                    .size(54.dp, 12.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.weight(1f))
        }
        // `toggle1` is drawn for omitted shops and `toggle2` for the rest.
        Image(
            painter = painterResource(if (omitted) R.drawable.toggle1 else R.drawable.toggle2),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 15.dp)
                .size(38.dp, 23.dp),
            contentScale = ContentScale.Fit
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = dividerColor
    )
}

/**
 * Maps the role string to a badge image. Any role that matches neither string, including an empty
 * one, gets `shop_member`.
 */
private fun getShopRoleIcon(shop: Shop): Int {
    return when (shop.storeRole) {
        "管理员" -> R.drawable.shop_root
        "管理者" -> R.drawable.shop_manager
        else -> R.drawable.shop_member
    }
}
