/*
 * Shows the checkout step that carries the period's profit and loss forward. It starts from the
 * check passed in params, then fetches the check for the date again and loads the vouchers whose
 * ids are in lossgain.vids. The list shows those vouchers and then a message chosen by
 * lossgain.need. When need is set, the bottom button opens voucher creation with lossgain.jours.
 * Otherwise it moves on to step 3, passing the check's route map. Voucher rows reuse the step 3
 * row by mapping each Step2 voucher into Step3 data.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.checkout.components.step3.Step3VoucherData
import cn.valrorio.finance.pages.bookset.checkout.components.step3.Step3VoucherJourData
import cn.valrorio.finance.pages.bookset.checkout.components.step3.Step3VoucherRow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Navigation targets: the voucher add page for the carry-forward entry, the next checkout step,
 * and a single voucher's detail page.
 */
private const val ROUTE_ADD = "pages/bookset/add/add/add"
private const val ROUTE_STEP3 = "pages/bookset/checkout/components/step3/step3"
private const val ROUTE_VOUCHER = "pages/bookset/voucher/voucher"

/**
 * Checkout step 2 page: the period's profit and loss to carry forward (lossgain.need / vids), as
 * step 3 does for the year's profit.
 */
@Composable
fun ComponentsStep2(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("CheckoutStep2") }
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // The user id is read once per composition and is not updated later.
    val uid = remember { userService.getRuntimeUserId() }
    val date = params["date"].asString()
    // The check is seeded from params, so the message and button are correct before the fetch
    // returns.
    var check by remember { mutableStateOf(toStep2CheckData(params["check"].asMap())) }
    var vouchers by remember { mutableStateOf(emptyList<Step2VoucherData>()) }

    // Reruns whenever params change; it first resets the check from the new params so nothing from
    // the old params remains.
    LaunchedEffect(params) {
        check = toStep2CheckData(params["check"].asMap())
        val bsId = booksetManagerService.getCurrentBsId()
        // Without a date, user or bookset, no request is made, and the page keeps the
        // params-derived check and an empty voucher list.
        if (date.isBlank() || uid <= 0L || bsId <= 0L) return@LaunchedEffect
        try {
            Uni.showLoading()
            // The post runs on the IO dispatcher; the state writes that follow happen back on the
            // effect's context.
            val res = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    url = "finance/checkout/check",
                    data = mapOf("uid" to uid, "bsId" to bsId, "date" to date),
                )
            }
            // The spinner is hidden before the code is checked, so both the failure and success
            // paths close it; loadVouchers then runs with no spinner.
            Uni.hideLoading()
            // code is read with status as its fallback, the same rule the voucher query uses.
            if (res["code"].asInt(res["status"].asInt()) != 200) {
                Uni.showToast(res["msg"].asString("加载失败"))
                return@LaunchedEffect
            }
            // The check is replaced first, so the voucher query uses the freshly fetched vids
            // rather than those from params.
            check = toStep2CheckData(res["data"].asMap())
            vouchers = loadVouchers(uid, bsId, date, check.lossgain.vids)
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            // Errors from either request, including the voucher query, land here; they are logged
            // and shown as one network toast.
            logger.error("[CheckoutStep2] getData failed", e.message ?: "")
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }

    val items = vouchers
    val need = check.lossgain.need
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "结转损益", onBackClick = onBack)
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Row content is rebuilt only when the voucher list changes; tapping a row opens the
            // voucher page with its id.
            val content = remember(items) {
                Step2ItemContent(items) { item -> onNavigate(ROUTE_VOUCHER, mapOf("id" to item.id)) }
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Row count, keys and content types are all derived from the same list snapshot;
                // Step2KeyLookup gets the id selector.
                items(
                    count = items.size,
                    key = Step2KeyLookup({ it.id }, items),
                    contentType = Step2ContentTypeLookup(Step2NoKey, items),
                ) { index -> with(content) { Content(index) } }
                // Three messages: need with no vouchers loaded, need with vouchers still listed,
                // or nothing to carry forward, which is shown in black rather than red.
                item {
                    Box(modifier = Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.Center) {
                        Text(
                            text = when {
                                need && items.isEmpty() -> "本期有损益需要结转！"
                                need -> "本期仍有损益需要结转！"
                                else -> "本期没有损益需要结转！"
                            },
                            color = colorResource(if (need) R.color.color_C40000 else R.color.color_000000),
                            fontSize = displayService.getFontSize(17f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // A trailing spacer item follows the message row.
                item(content = ComposableSingletonsStep2.bottomSpacer)
            }
            // The button bar is drawn over the bottom of the Box, on top of the list.
            Column(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter)) {
                HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF))
                        .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp)
                        .height(40.dp)
                        .clip(RoundedCornerShape(40.dp))
                        .background(colorResource(R.color.color_C40000))
                        .clickable {
                            // need decides the target: a checkout-mode add page seeded with the
                            // pending journal lines, or step 3 with the current check.
                            if (need) {
                                onNavigate(
                                    ROUTE_ADD,
                                    mapOf("mode" to "add", "type" to "checkout", "date" to date, "jours" to check.lossgain.jours),
                                )
                            } else {
                                onNavigate(ROUTE_STEP3, mapOf("date" to date, "check" to check.toRouteMap()))
                            }
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label follows the same need flag as the click branch.
                    Text(
                        text = if (need) "结转损益" else "下一步",
                        color = colorResource(R.color.color_save_text),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * A voucher row of this step, drawn as step 3 draws its rows.
 */
@Composable
fun Step2VoucherRow(item: Step2VoucherData, onClick: () -> Unit) {
    // Each field is copied across one to one; journal lines keep only summary and jie.
    Step3VoucherRow(
        item = Step3VoucherData(
            id = item.id,
            date = item.date,
            type = item.type,
            num = item.num,
            linkId = item.linkId,
            isAppr = item.isAppr,
            waitAppr = item.waitAppr,
            checkout = item.checkout,
            jours = item.jours.map { Step3VoucherJourData(summary = it.summary, jie = it.jie) },
        ),
        onClick = onClick,
    )
}

/**
 * The vouchers named by lossgain.vids; none when there are no ids or the query fails.
 */
private suspend fun loadVouchers(uid: Long, bsId: Long, date: String, vids: List<Any?>): List<Step2VoucherData> {
    // With no ids there is nothing to query, so no request is sent.
    if (vids.isEmpty()) return emptyList()
    // The query covers exactly one day (sdate equals edate) and fetches page 1. pageSize is at
    // least 10 and grows with the id count: 3 ids ask for 10 and 25 ids ask for 25, so every
    // listed voucher fits on the first page.
    val res = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            url = "finance/stat/voucher/query",
            data = mapOf(
                "uid" to uid,
                "bsId" to bsId,
                "vids" to JSONArray(vids).toString(),
                "dtype" to 0,
                "sdate" to date,
                "edate" to date,
                "vType" to "",
                "appr" to 0,
                "maker" to 0,
                "code" to "",
                "order" to "num",
                "asc" to true,
                "search" to "",
                "pageNum" to 1,
                "pageSize" to vids.size.coerceAtLeast(10),
            ),
        )
    }
    // A non-200 code shows a toast and yields no rows; thrown errors go up to the caller's catch.
    if (res["code"].asInt(res["status"].asInt()) != 200) {
        Uni.showToast(res["msg"].asString("加载失败"))
        return emptyList()
    }
    // A missing data map or missing vouchers gives an empty list, and entries that are not maps
    // are skipped.
    return res["data"].asMap()?.get("vouchers").asList().mapNotNull { it.asMap() }.map { map ->
        Step2VoucherData(
            id = map["id"].asLong(),
            date = map["date"].asString(),
            type = map["type"].asString(),
            num = map["num"].asString(),
            linkId = map["linkId"].asLong(),
            isAppr = map["isAppr"].asBoolean(),
            waitAppr = map["waitAppr"].asBoolean(),
            checkout = map["checkout"].asBoolean(),
            jours = map["jours"].asList().mapNotNull { it.asMap() }.map {
                Step2VoucherJourData(summary = it["summary"].asString(), jie = it["jie"].asString())
            },
        )
    }
}

/**
 * A null map or missing lossgain gives an empty map, so every flag and list takes its default from
 * the as* readers.
 */
private fun toStep2CheckData(map: Map<String, Any?>?): Step2CheckData {
    val lossgain = map?.get("lossgain").asMap().orEmpty()
    return Step2CheckData(
        lossgain = Step2CheckLossGainData(
            need = lossgain["need"].asBoolean(),
            lastNeed = lossgain["lastNeed"].asBoolean(),
            vids = lossgain["vids"].asList(),
            lastVids = lossgain["lastVids"].asList(),
            jours = lossgain["jours"].asList(),
        ),
    )
}

/**
 * Accepts either a Kotlin list or a JSONArray, the latter copied element by element with opt, so a
 * two-element JSONArray becomes a two-element list. Any other value becomes empty.
 */
private fun Any?.asList(): List<Any?> = when (this) {
    is List<*> -> this
    is JSONArray -> List(length()) { opt(it) }
    else -> emptyList()
}
