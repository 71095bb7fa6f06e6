package cn.valrorio.book.pages.book.car.procedure

import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.Calendar

private val procedureLogger = Logger("BookCarProcedure")

/**
 * A positive id on the bill wins, then the book's, then the service-wide id; zero or negative ids
 * count as unset.
 */
private fun ProcedureRouteState.resolveBookId(): Long {
    if (bill.bookId > 0L) {
        return bill.bookId
    }
    if (book.bookId > 0L) {
        return book.bookId
    }
    return bookService.bookId
}

private fun Map<String, Any?>.toProcedureRouteState(): ProcedureRouteState {
    val params = unwrapRouteParams()
    val billMap = params["bill"].toMapValue()
    val bookMap = params["book"].toMapValue()
    // The top-level bookId comes first, with the bill map's and then the book map's value passed
    // as its fallback.
    val routeBookId = params["bookId"].asLong(
        billMap?.get("bookId").asLong(bookMap?.get("bookId").asLong())
    )
    val routeBillId = params["billId"].asLong(billMap?.get("billId").asLong())
    val detailService = routeBillId
        .takeIf { it > 0L }
        ?.let { serviceRegistry.getBillService(it) }
    val detailBookId = detailService?.routeParams?.get("bookId").asLong(routeBookId)
    return ProcedureRouteState(
        type = params["type"].asString("查看"),
        callbackId = params["callbackId"].asString(params["event"].asString()),
        closed = params["closed"].asBoolean(false),
        overviewAuth = params["overviewAuth"].asBoolean(true),
        bill = detailService?.bill?.toProcedureBillData(detailBookId)
            ?: billMap?.toProcedureBillData(routeBookId)
            ?: ProcedureBillData(bookId = routeBookId, billId = routeBillId),
        book = bookMap?.toProcedureBookData(routeBookId) ?: ProcedureBookData(bookId = routeBookId),
        target = params["target"].toMapValue()?.let { targetMap ->
            ProcedureTargetData(name = targetMap["name"].asString())
        }
    )
}

// Route arguments may arrive nested under "param", "params" or "data"; otherwise the map itself is used.
private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> {
    return get("param").toMapValue()
        ?: get("params").toMapValue()
        ?: get("data").toMapValue()
        ?: this
}

private fun BillDetail.toProcedureBillData(bookId: Long): ProcedureBillData {
    return ProcedureBillData(
        bookId = bookId,
        billId = billId,
        billType = billType.ifBlank { "二手车" },
        carType = carType,
        procedureMat = procedureMat.toProcedureSubmitList(),
        compulsoryInsurance = compulsoryInsurance,
        commercialInsurance = commercialInsurance
    )
}

private suspend fun submitProcedureMat(
    routeState: ProcedureRouteState,
    procedureMat: List<ProcedureSubmitItem>,
    onSuccess: suspend () -> Unit
) {
    val userId = userService.getRuntimeUserId()
    val bookId = routeState.resolveBookId()
    val billId = routeState.bill.billId
    // Validation runs before showLoading, so this early return needs no hideLoading.
    if (userId <= 0L || bookId <= 0L || billId <= 0L) {
        Uni.showFailToast("保存参数异常")
        procedureLogger.error(
            "[ProcedurePage] invalid save params userId=$userId bookId=$bookId billId=$billId"
        )
        return
    }
    val payload = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "billId" to billId,
        "procedureMat" to procedureMat.map { it.toPayloadMap() }
    )
    Uni.showLoading("正在保存")
    try {
        procedureLogger.info("[ProcedurePage] submitProcedureMat")
        val response = httpManager.post("bill/modify/procedureMat", payload)
        // A non-200 return still goes through finally, so the loading indicator is always hidden.
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.responseMessage("保存失败"))
            return
        }
        Uni.showSuccessToast("保存成功")
        // onSuccess runs inside the try, so anything it throws is also logged and shown as the
        // network failure toast.
        onSuccess()
    } catch (throwable: Throwable) {
        procedureLogger.error("[ProcedurePage] submitProcedureMat failed", throwable.message)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

private fun formatCalendarDate(calendar: Calendar): String {
    // Calendar.MONTH is zero-based; month index 0 and day 5 produce "-01-05".
    return "${calendar.get(Calendar.YEAR)}-" +
        "${(calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}-" +
        calendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
}

private fun initProcedureMatItems(bill: ProcedureBillData): List<ProcedureMatItem> {
    // Blank bill types were already mapped to "二手车", which falls to the else list.
    val defaultNames = when (bill.billType) {
        "抵押车" -> mutableListOf(
            "行驶证",
            "登记证",
            "原车主复印件",
            "原车主的抵押合同",
            "交易合同",
            "转账记录",
            "债权转让协议",
            "免责协议",
            "给原车主发的告知书",
            "交强险保单",
            "商业险保单",
            "购置税凭证",
            "车辆合格证",
            "原购车发票",
            "车辆说明书",
            "车辆保养手册"
        ).apply {
            if (bill.carType == "卡车货车") {
                remove("原车主的抵押合同")
            }
        }
        "新车" -> listOf(
            "车辆合格证",
            "交强险保单",
            "商业险保单",
            "三脚架 反光警示牌",
            "新车质保",
            "新车保养手册",
            "车辆说明书"
        )
        else -> listOf(
            "行驶证",
            "登记证",
            "原车主复印件",
            "交强险保单",
            "商业险保单",
            "三脚架 反光警示牌",
            "购置税凭证",
            "新车质保",
            "新车发票",
            "车辆合格证",
            "保养手册",
            "车辆说明书"
        )
    }
    // Saved entries are matched by name; names outside the default list are dropped, and for
    // duplicate names the last one wins.
    val savedItems = bill.procedureMat.associateBy { it.name }
    return defaultNames.map { name ->
        val savedItem = savedItems[name]
        ProcedureMatItem(
            name = name,
            money = savedItem?.money.orEmpty(),
            have = savedItem != null
        )
    }
}

private fun getMaterialDisplayName(name: String): String {
    return if (name == "已过到公司户") "收购至公司名下" else name
}

private fun isRequiredMaterial(name: String, billType: String): Boolean {
    return when (name) {
        "原车主复印件",
        "登记证",
        "行驶证",
        "交易合同",
        "转账记录",
        "原车主的抵押合同" -> true
        "车辆合格证" -> billType == "新车"
        else -> false
    }
}

// Keeps digits and the first decimal point only, then truncates to the given length.
private fun normalizeMoneyInput(value: String, limit: Int): String {
    val builder = StringBuilder()
    var hasDot = false
    value.forEach { char ->
        when {
            char.isDigit() -> {
                builder.append(char)
            }
            char == '.' && !hasDot -> {
                builder.append(char)
                hasDot = true
            }
        }
    }
    // Truncation applies after filtering, so "1a2.3.4" with limit 4 gives "12.3".
    return builder.toString().take(limit)
}
