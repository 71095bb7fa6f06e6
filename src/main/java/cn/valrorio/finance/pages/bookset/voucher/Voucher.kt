/*
 * Shows one voucher's detail and runs its copy, edit, approve and delete actions. The page starts
 * from a VoucherInfo holding only the "id" param. booksetVoucherPageLoadVoucher then fills the
 * voucher, its debit and credit lines, its source bills and its log lines. Approval reloads the
 * voucher and deletion leaves the page, and both fire "vouchers.upt" so list pages can update. A
 * "voucher.upt" subscription runs the page's reload action in its scope. The action bar shows only
 * while the voucher is not checked out, and edit only while it is not approved.
 */
package cn.valrorio.finance.pages.bookset.voucher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The one add-page route serves both edit and copy, told apart by the "mode" param.
 */
private const val ROUTE_ADD = "pages/bookset/add/add/add"

/** 凭证详情: params "id" is the voucher. */
@Composable
fun BooksetVoucherPage(
    params: Map<String, Any?> = emptyMap(),
    navBack: () -> Unit = {},
    navPush: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BooksetVoucher") }
    val scope = rememberCoroutineScope()
    val userId = remember { getUserService().getRuntimeUserId() }
    val currentBookset = remember { mutableStateOf<BooksetLite?>(null) }
    // Until the first load, only id is known, so the title and rows show VoucherInfo's defaults.
    val voucher = remember(params) { mutableStateOf(VoucherInfo(id = params["id"].asLong())) }
    val jieList = remember { mutableStateOf<List<VoucherJour>>(emptyList()) }
    val daiList = remember { mutableStateOf<List<VoucherJour>>(emptyList()) }
    // bills and logs are null before loading; the list rows treat that as empty.
    val bills = remember { mutableStateOf<List<VoucherBill>?>(null) }
    val logs = remember { mutableStateOf<List<String>?>(null) }
    val reload = VoucherSubscriptionReload(voucher, userId, navBack, logger, currentBookset, jieList, daiList, bills, logs)

    // The first load shows the loading indicator, and it runs again whenever params changes.
    LaunchedEffect(params) {
        booksetVoucherPageLoadVoucher(userId, navBack, logger, currentBookset, voucher, jieList, daiList, bills, logs, voucher.value.id, true)
    }
    // Keyed on Unit, so the subscription is made once for the page's life; each event launches the
    // reload in the page scope.
    DisposableEffect(Unit) {
        VoucherUpdateDisposer(EventUtil.on("voucher.upt") { scope.launch { reload(scope) } })
    }

    val v = voucher.value
    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "${v.type}-${v.num}", onBackClick = navBack, rightText = "复制",
            onRightClick = VoucherCopyClickAction(navPush, voucher))
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            item { VoucherTextRow("日期", v.date) }
            // All debit lines come before all credit lines. A row is labelled with its summary, or
            // with its subject when the summary is empty.
            items(jieList.value + daiList.value) { jour ->
                VoucherTextRow(jour.summary.ifEmpty { jour.subject }, if (jour.jie.isNotEmpty()) "借 ${jour.jie}" else "贷 ${jour.dai}")
            }
            item { VoucherTextRow("合计", v.total) }
            // Bill rows are the only tappable rows; log rows have an empty value.
            items(bills.value.orEmpty()) { bill ->
                VoucherTextRow(bill.name, bill.money) { scope.launch { VoucherBillOpenTask(bill, navPush, logger)(scope) } }
            }
            items(logs.value.orEmpty()) { log -> VoucherTextRow(log, "") }
        }
        // Once a voucher is checked out, it cannot be deleted, edited or approved from this page.
        if (!v.isCheckout) {
            Row(Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                Text("删除", Modifier.clickable(onClick = VoucherDeleteClickAction(voucher, scope, userId, navBack, logger, currentBookset)))
                if (!v.isAppr) Text("修改", Modifier.clickable { navPush(ROUTE_ADD, mapOf("mode" to "edit", "id" to v.id)) })
                // The task is given the opposite of the current approval flag, so the same button
                // both approves and un-approves.
                Text(if (v.isAppr) "取消审核" else "审核", Modifier.clickable {
                    scope.launch { VoucherApproveTask(!v.isAppr, userId, logger, currentBookset, voucher, navBack, jieList, daiList, bills, logs)(scope) }
                })
            }
        }
    }
}

@Composable
private fun VoucherTextRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    // clickable is applied before padding, so the whole padded row responds to taps.
    Row(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))
        .let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(15.dp),
        horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = colorResource(R.color.color_333333))
        Text(value, color = colorResource(R.color.color_333333))
    }
}

/**
 * Takes "code", with the "status" value as the fallback given to asInt.
 */
private fun Map<String, Any?>.code(): Int = this["code"].asInt(this["status"].asInt())

/** Reads the voucher (finance/voucher/get, beside finance/voucher/date/get) and splits its lines into debit and credit. */
internal suspend fun booksetVoucherPageLoadVoucher(
    userId: Long, onBack: () -> Unit, logger: Logger, currentBookset: MutableState<BooksetLite?>,
    voucher: MutableState<VoucherInfo>, jieList: MutableState<List<VoucherJour>>, daiList: MutableState<List<VoucherJour>>,
    bills: MutableState<List<VoucherBill>?>, logs: MutableState<List<String>?>, id: Long, showLoading: Boolean,
) {
    val bsId = getBooksetManagerService().getCurrentBsId()
    // The bookset id captured here is the one the approve and delete requests send later, so they
    // send null until a load has run.
    currentBookset.value = BooksetLite(bsId = bsId, isAppr = getBooksetManagerService().getBookset().isAppr)
    // Reloads after approval pass false, so no second indicator appears. The finally block hides
    // it only when it was shown.
    if (showLoading) Uni.showLoading()
    try {
        val res: Map<String, Any?> = httpManager.post("finance/voucher/get", mapOf("uid" to userId, "bsId" to bsId, "id" to id))
        val data = res["data"].asMap()
        // A non-200 code or a missing data map toasts and leaves the page; finally still hides the
        // indicator.
        if (res.code() != 200 || data == null) {
            Uni.showToast(res["msg"].asString("凭证不存在"))
            onBack()
            return
        }
        val info = data.toVoucherInfo()
        voucher.value = info
        // Lines with a non-empty jie are debit lines; every other line, including one with both
        // sides empty, goes to the credit list.
        jieList.value = info.jours.filter { it.jie.isNotEmpty() }
        daiList.value = info.jours.filter { it.jie.isEmpty() }
        // A missing "bills" gives an empty list, not null, so after any successful load bills is
        // non-null.
        bills.value = (data["bills"] as? List<*>).orEmpty().mapNotNull { it.asMap() }.map {
            VoucherBill(it["btype"].asInt(), it["name"].asString(), it["item"].asString(), it["money"].asString(),
                it["img"].asString(), it["bookId"].asLong(), it["billId"].asLong())
        }
        // logs stays null when "logs" is missing or not a list; each entry is read with asString.
        logs.value = (data["logs"] as? List<*>)?.map { it.asString() }
    } catch (e: Exception) {
        logger.error("[BooksetVoucher] load error", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        if (showLoading) Uni.hideLoading()
    }
}

/**
 * Missing fields fall back to type "记" and num 1. Each files entry is a map's url or the entry
 * itself as a string, so {"url":"a.png"} and "a.png" both give "a.png".
 */
internal fun Map<String, Any?>.toVoucherInfo(): VoucherInfo = VoucherInfo(
    id = this["id"].asLong(),
    type = this["type"].asString("记"),
    num = this["num"].asLong(1L),
    date = this["date"].asString(),
    files = (this["files"] as? List<*>).orEmpty().map { it.asMap()?.get("url").asString(it.asString()) },
    count = this["count"].asLong(),
    summary = this["summary"].asString(),
    jours = (this["jours"] as? List<*>).orEmpty().mapNotNull { it.asMap() }.map { jour ->
        VoucherJour(jour["summary"].asString(), jour["code"].asString(), jour["subject"].asString(), jour["jie"].asString(),
            jour["dai"].asString(), (jour["ac"] as? List<*>).orEmpty().mapNotNull { it.asMap() }
                .map { VoucherAcItem(it["acNum"].asString(), it["acName"].asString()) })
    },
    isAppr = this["isAppr"].asBoolean(),
    isCheckout = this["isCheckout"].asBoolean(),
    total = this["total"].asString(),
    jie = this["jie"].asString(),
    dai = this["dai"].asString(),
    maker = this["maker"].asMap()?.let { VoucherCreator(it["uid"].asLong(), it["name"].asString(), it["avatar"].asString()) } ?: VoucherCreator(),
    linkId = this["linkId"].asLong(),
    combines = this["combines"].asString(),
)

/** Tells the voucher lists (event "vouchers.upt") that it changed; type 0 changed, 1 deleted. */
internal fun booksetVoucherPageEmitVoucherUpdated(type: Int, id: Long) {
    EventUtil.fire("vouchers.upt", mapOf("type" to type, "id" to id))
}

/** Approves or un-approves the voucher (finance/voucher/appr, beside finance/voucher/appr/all), then reloads it. */
internal suspend fun booksetVoucherPageApproveVoucher(
    userId: Long, logger: Logger, currentBookset: MutableState<BooksetLite?>, voucher: MutableState<VoucherInfo>,
    onBack: () -> Unit, jieList: MutableState<List<VoucherJour>>, daiList: MutableState<List<VoucherJour>>,
    bills: MutableState<List<VoucherBill>?>, logs: MutableState<List<String>?>, appr: Boolean,
) {
    // Failures return with a toast and leave the shown voucher unchanged.
    try {
        val res: Map<String, Any?> = httpManager.post("finance/voucher/appr",
            mapOf("uid" to userId, "bsId" to currentBookset.value?.bsId, "id" to voucher.value.id, "isAppr" to appr))
        if (res.code() != 200) {
            Uni.showToast(res["msg"].asString("操作失败"))
            return
        }
        // The reload comes before the event, so listeners see the event only after this page
        // already holds the new state.
        booksetVoucherPageLoadVoucher(userId, onBack, logger, currentBookset, voucher, jieList, daiList, bills, logs, voucher.value.id, false)
        booksetVoucherPageEmitVoucherUpdated(0, voucher.value.id)
    } catch (e: Exception) {
        logger.error("[BooksetVoucher] appr error", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

/** Opens the bill the voucher was made from, in its book. */
internal fun booksetVoucherPageOpenBill(onNavigate: (String, Map<String, Any?>) -> Unit, logger: Logger, bill: VoucherBill) {
    // A bill with no positive billId does nothing when tapped.
    if (bill.billId <= 0L) return
    onNavigate("pages/book/daily/create/create", mapOf("title" to "修改账单", "bookId" to bill.bookId, "billId" to bill.billId))
}

/** A new voucher on the add page, prefilled with this one's lines. */
internal fun booksetVoucherPageOnCopyClick(onNavigate: (String, Map<String, Any?>) -> Unit, voucher: MutableState<VoucherInfo>) {
    // Only the mode and the id are passed; the add page receives no line data here.
    onNavigate(ROUTE_ADD, mapOf("mode" to "copy", "id" to voucher.value.id))
}

internal fun booksetVoucherPageOnDeleteClick(
    voucher: MutableState<VoucherInfo>, scope: CoroutineScope, userId: Long, onBack: () -> Unit, logger: Logger,
    currentBookset: MutableState<BooksetLite?>,
) {
    // The delete runs only when the modal is confirmed, launched in the page scope.
    Uni.showModal(title = "提示", content = "确定删除该凭证？") { result ->
        if (result.confirm) scope.launch { VoucherDeleteTask(userId, onBack, logger, currentBookset, voucher)(scope) }
    }
}

/** Deletes the voucher (finance/voucher/del) and leaves the page. */
internal suspend fun booksetVoucherPageDeleteVoucher(
    userId: Long, onBack: () -> Unit, logger: Logger, currentBookset: MutableState<BooksetLite?>, voucher: MutableState<VoucherInfo>,
) {
    try {
        val res: Map<String, Any?> = httpManager.post("finance/voucher/del",
            mapOf("uid" to userId, "bsId" to currentBookset.value?.bsId, "id" to voucher.value.id))
        if (res.code() != 200) {
            Uni.showToast(res["msg"].asString("删除失败"))
            return
        }
        // Type 1 tells the lists that this id was deleted; on any failure the page stays open.
        booksetVoucherPageEmitVoucherUpdated(1, voucher.value.id)
        onBack()
    } catch (e: Exception) {
        logger.error("[BooksetVoucher] delete error", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}
