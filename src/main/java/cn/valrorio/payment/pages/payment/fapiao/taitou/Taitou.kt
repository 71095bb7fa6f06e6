/*
 * Lists the runtime user's invoice titles and opens the title page to add or edit one. Loading
 * goes through loadTaitou, which writes into an items state shared by the first load and by an
 * event subscription held for the page's lifetime. A sticky update event is consumed before that
 * first load. Each update event reloads the whole list rather than patching it. Rows open the
 * title page with the item's raw data, while the bottom button opens it with no params.
 */
package cn.valrorio.payment.pages.payment.fapiao.taitou

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.constants.Events
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.R
import cn.valrorio.payment.models.TaitouItem
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.services.fapiaoService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Shared by the add button and the row taps, which differ only in the params they pass.
 */
private const val TAITOU_ADD_ROUTE = "pages/payment/fapiao/add/add"

private val InvoiceRed = Color(0xFFC40000)
private val taitouLogger = Logger("PaymentFapiaoTaitou")

/**
 * 开票抬头: the user's invoice titles (fapiao/getTaitou). A title is added, changed and deleted on
 * the title page `pages/payment/fapiao/add/add` (uptTaitou, delTaitou), which the bottom button
 * opens empty and a row opens with its title; the list reloads on that page's
 * FAPIAO_TAITOU_UPDATED event.
 */
@Composable
fun TaitouPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new set of route params starts from an empty list until the load
    // returns.
    val items = remember(params) { mutableStateOf<List<TaitouItem>>(emptyList()) }

    LaunchedEffect(params) {
        // The load below reads every change, so an event kept while this page was away is dropped.
        EventUtil.consumeSticky(Events.FAPIAO_TAITOU_UPDATED)
        loadTaitou(items)
    }

    // Keyed on Unit, so the page subscribes once for as long as it stays composed. Each event
    // launches a fresh load in the page's scope, and those loads end when the page leaves
    // composition and the scope is cancelled.
    DisposableEffect(Unit) {
        val subscriptionId = EventUtil.on(Events.FAPIAO_TAITOU_UPDATED) {
            scope.launch { loadTaitou(items) }
        }
        onDispose {
            // Removing by the id returned from on leaves other listeners of the same event in
            // place. Without this, the handler would keep firing after the page is gone.
            EventUtil.off(Events.FAPIAO_TAITOU_UPDATED, subscriptionId)
        }
    }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_000000)
    val secondaryTextColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        NavBar(
            title = "开票抬头",
            navBackgroundColor = cardBackground,
            backIconColor = primaryTextColor,
            titleColor = primaryTextColor,
            onBackClick = onBack
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Keyed by title id so rows keep their state when the list is replaced; LazyColumn
            // needs these ids to be distinct. A tap passes the item's rawData as the taitou param.
            items(items.value, key = { it.id }) { item ->
                TaitouRow(
                    item = item,
                    primaryTextColor = primaryTextColor,
                    secondaryTextColor = secondaryTextColor,
                    cardBackground = cardBackground,
                    onClick = { onNavigate(TAITOU_ADD_ROUTE, mapOf("taitou" to item.rawData)) }
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardBackground)
        ) {
            HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(top = 6.dp, bottom = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // An empty param map opens the title page with no title to edit.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(InvoiceRed)
                        .clickable { onNavigate(TAITOU_ADD_ROUTE, emptyMap()) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "新增抬头",
                        color = Color.White,
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * One title card at 92% width. Clipping comes before background and clickable so the fill and the
 * ripple keep the rounded corners. The top padding sits outside the clip, so it forms the gap
 * between cards. Name and tax number each stay on one line, ending in an ellipsis.
 */
@Composable
private fun TaitouRow(
    item: TaitouItem,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    cardBackground: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(top = 15.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(cardBackground)
                .clickable(onClick = onClick)
                .padding(horizontal = 15.dp, vertical = 12.5.dp)
        ) {
            Text(
                text = item.name,
                color = primaryTextColor,
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "纳税人识别号：${item.taxNo}",
                modifier = Modifier.padding(top = 5.dp),
                color = secondaryTextColor,
                fontSize = displayService.getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Replaces items with the server's titles for the runtime user. A user id of 0 or below clears the
 * list without making a request.
 */
private suspend fun loadTaitou(items: MutableState<List<TaitouItem>>) {
    val userId = userService.getRuntimeUserId()
    if (userId <= 0L) {
        items.value = emptyList()
        return
    }
    try {
        // The code field is read with status given to asInt as its fallback. A reply whose result
        // is not 200, or a thrown error, leaves the current rows in place.
        val res = fapiaoService.getTaitou(mapOf("userId" to userId))
        // A failed load keeps the rows shown.
        if (res["code"].asInt(res["status"].asInt()) == 200) {
            // A data field that is not a list yields an empty list, and any element that is not a
            // TaitouItem is dropped.
            items.value = (res["data"] as? List<*>).orEmpty().filterIsInstance<TaitouItem>()
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the page's scope ends the load, instead of being logged as a
        // failed load.
        throw error
    } catch (error: Exception) {
        taitouLogger.error("[PaymentFapiaoTaitou] load taitou failed", error.message ?: "")
    }
}
