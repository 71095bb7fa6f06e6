/*
 * Shows a picker of whole-number coupon values bought with coins for a cashier order passed in the
 * route params, and writes the chosen value back to the order. The page copies the "order" map
 * into a CashierOrderInfo held in state and fetches the user's coin balance once. It builds a
 * descending coupon list from that balance, the coin price and the order's maximum price. The
 * selection starts from the order's existing useCoin, and the list scrolls to it whenever the list
 * or the selection changes. Tapping a row updates the order, broadcasts it through the event named
 * by the "event" param when that param is not blank, and calls onBack.
 */
package cn.valrorio.payment.pages.payment.coin_shop.select_coupon

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService

import kotlin.math.floor
import kotlin.math.min

import kotlinx.coroutines.delay

/**
 * Red used for the selected row's label; the other colors come from resources.
 */
private val CouponRed = Color(0xFFC40000)

/**
 * Entry composable; params must carry an "order" map or the page shows a failure toast and closes
 * itself, while a blank "event" means the picked order is not broadcast.
 */
@Composable
fun PaymentCoinshopSelectcouponPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // Keyed on params so a new params map re-reads the order; null means the "order" entry could
    // not be read as a map.
    val routeParams = remember(params) { params["order"].asMap() }
    val routeValid = routeParams != null
    val listState = rememberLazyListState()

    // With invalid params an empty CashierOrderInfo is used so the page can still compose until
    // the delayed onBack fires.
    val order = remember(params) {
        mutableStateOf(
            if (routeParams == null) {
                CashierOrderInfo()
            } else {
                CashierOrderInfo(routeParams)
            },
        )
    }
    val event = remember(params) {
        mutableStateOf(params["event"].asText().trim())
    }
    // Not keyed on params, so the fetched balance survives a params change; it stays 0 until
    // getMyCoin returns, which keeps the list empty at first.
    val myCoin = remember {
        mutableIntStateOf(0)
    }
    // Seeded from the order's current useCoin converted back to a coupon value, e.g. useCoin 300
    // at coinPrice 100 selects 3.
    val coupon = remember(params) {
        mutableIntStateOf(currentCoupon(order.value))
    }

    val bgCanvas = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val textPri = colorResource(R.color.color_454545)
    val textMuted = colorResource(R.color.color_8B8B8B)
    val borderColor = colorResource(R.color.color_DCDCDC)

    // Recomputed only when the balance, coin price or max price changes, so the list keys and the
    // scroll effect see a stable list in between.
    val couponValues = remember(myCoin.intValue, order.value.coinPrice, order.value.maxPrice) {
        buildCouponList(
            myCoin = myCoin.intValue,
            coinPrice = order.value.coinPrice,
            maxPrice = order.value.maxPrice,
        )
    }

    // Runs once per routeValid value; the 400 ms pause keeps the toast visible before leaving.
    LaunchedEffect(routeValid) {
        if (!routeValid) {
            Uni.showFailToast("页面参数错误")
            delay(400)
            onBack()
        }
    }

    // Single fetch on first composition; the result reaches couponValues through the remember keys
    // above.
    LaunchedEffect(Unit) {
        myCoin.intValue = paymentService.getMyCoin()
    }

    // Restarts when the list or the selection changes; a selection not in the list, such as 0,
    // leaves the scroll position alone.
    LaunchedEffect(couponValues, coupon.intValue) {
        val selectedIndex = couponValues.indexOf(coupon.intValue)
        if (selectedIndex >= 0) {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(bgCanvas),
    ) {
        NavBar(title = "选择优惠券", onBackClick = onBack)
        // Empty while the balance is still 0, when any price input is non-positive, or when the
        // balance buys less than one coupon.
        if (couponValues.isEmpty()) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .navigationBarsPadding(),
                contentAlignment = Alignment.TopCenter,
            ) {
                Text(
                    text = "暂无优惠券",
                    fontSize = displayService.getFontSize(15f).sp,
                    color = textMuted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 144.dp),
                )
            }
        } else {
            LazyColumn(
                state = listState,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .navigationBarsPadding()
                        .background(bgCanvas),
            ) {
                // Values are distinct descending integers, so using the value itself as the key
                // keeps keys unique.
                items(
                    count = couponValues.size,
                    key = { couponValues[it] },
                ) { index ->
                    val item = couponValues[index]
                    // A tap above the order's maximum only shows a toast and keeps the page open;
                    // otherwise the order's useCoin becomes value times coinPrice, e.g. coupon 3
                    // at coinPrice 100 gives 300, before the event is fired and onBack runs.
                    CouponRow(
                        price = item,
                        selected = item == coupon.intValue,
                        cardBg = cardBg,
                        textPri = textPri,
                        borderColor = borderColor,
                        onClick = {
                            if (item > order.value.maxPrice) {
                                Uni.showToast("最多可选择${formatCoupon(order.value.maxPrice)}元积分优惠券")
                                return@CouponRow
                            }
                            coupon.intValue = item
                            order.value =
                                order.value.withUseCoin(item.toDouble() * order.value.coinPrice)
                            if (event.value.isNotBlank()) {
                                // Fired with the updated order's route map before onBack, so
                                // whatever listens under that event name receives the new useCoin.
                                EventUtil.fireSticky(
                                    event.value,
                                    mapOf("order" to order.value.toRouteMap()),
                                )
                            }
                            onBack()
                        },
                    )
                }
                // Static notice added as the last list item, after all coupons, so it scrolls with
                // them.
                item {
                    CashierWarningFooter(
                        content =
                            "\${园林发现}积分优惠券的使用将会计入实付款；\n" +
                                "若用户选择使用积分优惠券，默认优先使用微信支付的金额抵扣；\n" +
                                "积分优惠券有使用区间，可根据下方积分金额和单笔上限计算。最大可抵扣98.78元\n" +
                                "进入下一步支付页面后可刷新积分优惠券价格",
                    )
                }
            }
        }
    }
}

/**
 * One tappable coupon line: a top divider, an icon with the value label, and a check mark composed
 * only for the selected row, whose label also switches to CouponRed.
 */
@Composable
private fun CouponRow(
    price: Int,
    selected: Boolean,
    cardBg: Color,
    textPri: Color,
    borderColor: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(cardBg)
                .clickable { onClick() },
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = borderColor,
        )
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(id = R.drawable.hb),
                    contentDescription = null,
                    modifier =
                        Modifier
                            .padding(start = 15.dp, end = 10.dp)
                            .size(21.5.dp),
                )
                Text(
                    text = "积分兑换 ${price}元优惠券",
                    fontSize = displayService.getFontSize(15f).sp,
                    color = if (selected) CouponRed else textPri,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (selected) {
                Image(
                    painter = painterResource(id = R.drawable.check),
                    contentDescription = null,
                    modifier =
                        Modifier
                            .padding(end = 58.dp)
                            .size(19.5.dp),
                )
            }
        }
    }
}

/**
 * Inverse of the useCoin computation on tap: useCoin divided by coinPrice, rounded down, so
 * useCoin 250 at coinPrice 100 gives 2; a non-positive coin price yields 0, which matches no list
 * entry.
 */
private fun currentCoupon(order: CashierOrderInfo): Int =
    if (order.coinPrice <= 0.0) {
        0
    } else {
        floor(order.useCoin / order.coinPrice).toInt()
    }

// Coupon values the user can afford with their coins, capped by the order's maximum, largest first.
private fun buildCouponList(
    myCoin: Int,
    coinPrice: Double,
    maxPrice: Double,
): List<Int> {
    // Any non-positive input, including a balance not yet loaded, gives no coupons.
    if (coinPrice <= 0 || myCoin <= 0 || maxPrice <= 0) return emptyList()
    // The count is the smaller of the coupons the balance buys and the whole part of maxPrice;
    // e.g. myCoin 350, coinPrice 100, maxPrice 2.5 gives min(3, 2) = 2, so the list is [2, 1].
    val count =
        min(
            floor(myCoin / coinPrice).toInt(),
            floor(maxPrice).toInt(),
        )
    // Covers a balance below one coupon's price or a maxPrice under 1, both of which floor to 0.
    if (count <= 0) return emptyList()
    return (count downTo 1).toList()
}

/**
 * Drops the ".0" for whole values in the toast, so 5.0 prints as "5" while 2.5 stays "2.5".
 */
private fun formatCoupon(value: Double): String = if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
