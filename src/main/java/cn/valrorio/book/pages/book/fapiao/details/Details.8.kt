package cn.valrorio.book.pages.book.fapiao.details

import cn.valrorio.book.pages.book.fapiao.details.components.bill.FapiaoBillInfo
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val detailsLogger = Logger("FapiaoDetails")

private const val fapiaoListApi = "book/fapiao/getFapiao"

private const val fapiaoBillApi = "bill/getBills/byIds"

private suspend fun loadFapiaoList(book: DetailsBookInfo, fapiao: DetailsFapiaoItem): List<DetailsFapiaoItem> {
    val billId = fapiao.raw["billId"].asLong()
    val userId = userService.user.userId
    // This check runs before showLoading, so an invalid id never opens the loading indicator.
    if (userId <= 0 || book.bookId <= 0 || billId <= 0) {
        return emptyList()
    }

    Uni.showLoading("加载中...")
    return try {
        val params =
            mapOf(
                "userId" to userId,
                "bookId" to book.bookId,
                "billId" to billId,
                "type" to -1L,
            )

        val response = withContext(Dispatchers.IO) {
            httpManager.post(fapiaoListApi, params)
        }
        // The indicator is closed before the response code is checked, so both branches below run
        // with it hidden.
        Uni.hideLoading()

        if (response.responseCode() == 200) {
            val list = ArrayList<DetailsFapiaoItem>()
            // Entries that are not records are skipped instead of failing the whole list.
            response["data"].asAnyList().forEach { item ->
                val mapped = item.asRecord()?.toDetailsFapiaoItem()
                if (mapped != null) {
                    list.add(mapped)
                }
            }
            list
        } else {
            Uni.showFailToast(response.responseMessage("获取发票失败"))
            emptyList()
        }
    } catch (e: Exception) {
        // A request that throws skips the earlier hideLoading, so the indicator is closed here.
        Uni.hideLoading()
        detailsLogger.error("[FapiaoDetails] getList error", e.message ?: "unknown")
        Uni.showFailToast("网络异常，请稍后再试")
        emptyList()
    }
}

private suspend fun loadBill(book: DetailsBookInfo, fapiao: DetailsFapiaoItem): FapiaoBillInfo? {
    val billId = fapiao.raw["billId"].asLong()
    val userId = userService.user.userId
    if (billId <= 0 || userId <= 0 || book.bookId <= 0) {
        return null
    }

    return try {
        val params =
            mapOf(
                "userId" to userId,
                "bookId" to book.bookId,
                "billIds" to listOf(billId),
                "saleStatus" to "库存",
            )

        val response = withContext(Dispatchers.IO) {
            httpManager.post(fapiaoBillApi, params)
        }

        // Unlike loadFapiaoList, this path shows no loading indicator and no toast. Any failure
        // just yields null.
        if (response.responseCode() != 200) {
            return null
        }

        val data = response["data"].asRecord()
        val list = data?.get("list").asAnyList()
        // Only the first bill is used, matching the single id sent in billIds.
        val bill = list.firstOrNull().asRecord() ?: return null

        FapiaoBillInfo(
            billId = bill.readField("billId").asLong(),
            billType = bill.readField("billType").asText(),
            saleStatus = bill.readField("saleStatus").asText(),
            deleted = bill.readField("deleted").asBoolean(),
            firstImg = bill.readField("firstImg").asText(),
            carVideo = bill.readField("carVideo").asText(),
            firstLicenceDate = bill.readField("firstLicenceDate").asText(),
            departureDate = bill.readField("departureDate").asText(),
            carType = bill.readField("carType").asText(),
            truckType = bill.readField("truckType").asText(),
            carSystem = bill.readField("carSystem").asText(),
            date = bill.readField("date").asText(),
        )
    } catch (e: Exception) {
        detailsLogger.error("[FapiaoDetails] getBill error", e.message ?: "unknown")
        null
    }
}

private fun rebuildFapiaoTabs(
    list: List<DetailsFapiaoItem>,
    selected: DetailsFapiaoItem,
): RebuiltTabs {
    // Counts the other fapiao of the given type that carry a control code.
    fun countType(
        type: Int,
        id: Long,
    ): Int {
        return list.count { item ->
            item.type == type && item.id != id && item.controlCode.trim().isNotEmpty()
        }
    }

    val purchase = ArrayList<DetailsFapiaoItem>()
    val sale = ArrayList<DetailsFapiaoItem>()
    val zzs = ArrayList<DetailsFapiaoItem>()

    // Items with a blank control code get no tab. Types other than 0, 1 and 2 are dropped too,
    // because the when below has no else branch.
    list.forEachIndexed { _, item ->
        if (item.controlCode.trim().isEmpty()) {
            return@forEachIndexed
        }
        when (item.type) {
            0 -> {
                // A number is added only when another purchase invoice with a control code exists.
                // Two such invoices become "收购发票1" and "收购发票2", while a single one stays "收购发票".
                val countPurchase = countType(0, item.id)
                val baseName = if (countPurchase > 0) "收购发票${purchase.size + 1}" else "收购发票"
                val status = baseName + item.statusSuffix()
                purchase.add(item.copy(name = status))
            }
            1 -> {
                val countSale = countType(1, item.id)
                val baseName = if (countSale > 0) "销售发票${sale.size + 1}" else "销售发票"
                val status = baseName + item.statusSuffix()
                sale.add(item.copy(name = status))
            }
            2 -> {
                // The number is the item's position among the 增值税 tabs built so far, counting from
                // 1.
                val idx = zzs.size + 1
                val prefix = item.zzsPrefix()
                val baseName =
                    if (countType(2, item.id) > 0) {
                        "增值税${prefix}发票$idx"
                    } else {
                        "增值税${prefix}发票"
                    }
                val status = baseName + item.statusSuffix()
                zzs.add(item.copy(name = status))
            }
        }
    }

    // Tabs always run purchase first, then sale, then 增值税, whatever the order of the input list.
    val tabs = purchase + sale + zzs
    var currentIndex = tabs.indexOfFirst { it.id == selected.id }
    // The selected item may have no tab, for example when its control code is blank. In that case
    // the first tab is selected.
    if (currentIndex < 0) {
        currentIndex = 0
    }
    return RebuiltTabs(tabs = tabs, currentIndex = currentIndex)
}

private fun Map<String, Any?>.toFapiaoDetailsInitialState(): FapiaoDetailsInitialState {
    // The input can be wrapped in "param" or be flat. The invoice can sit under "fapiao" or be the
    // same map.
    val param = this["param"].asRecord() ?: this
    var bookId = param["bookId"].asLong()
    val raw = (param["fapiao"].asRecord() ?: param)
    val item = raw.toDetailsFapiaoItem()
    // When bookId is missing or not positive, it falls back to the invoice's own bookId.
    if (bookId <= 0) {
        bookId = item.raw["bookId"].asLong()
    }
    return FapiaoDetailsInitialState(bookId = bookId, item = item)
}

private fun Map<String, Any?>.toDetailsFapiaoItem(): DetailsFapiaoItem {
    val billMap = readField("bill").asRecord() ?: emptyMap()
    var billId = readField("billId").asLong()
    // Fall back to the id of the nested bill.
    if (billId <= 0) {
        billId = billMap.readField("billId").asLong()
    }

    // The resolved billId is written back into raw. This lets loadFapiaoList and loadBill read
    // raw["billId"] even when the id came only from the nested bill.
    val fixedRaw = toMutableMap()
    if (billId > 0) {
        fixedRaw["billId"] = billId
    }

    // isTax defaults to true when the field is absent. The other flags default through the
    // helpers.
    return DetailsFapiaoItem(
        id = readField("id").asLong(),
        type = readField("type").asLong().toInt(),
        iType = readField("iType").asText(),
        iNo = readField("iNo").asText(),
        iCode = readField("iCode").asText(),
        controlCode = readField("controlCode").asText(),
        invoice = readField("invoice").asText(),
        pdf = readField("pdf").asText(),
        amount = readField("amount").asDouble(),
        isTax = readField("isTax").asBoolean(true),
        isInvalid = readField("isInvalid").asBoolean(),
        redId = readField("redId").asLong(),
        originalId = readField("originalId").asLong(),
        originalNo = readField("originalNo").asText(),
        sName = readField("sName").asText(),
        sCode = readField("sCode").asText(),
        sAddress = readField("sAddress").asText(),
        sPhone = readField("sPhone").asText(),
        makeName = readField("makeName").asText(),
        makeTime = readField("makeTime").asText(),
        name = readField("name").asText(),
        raw = fixedRaw,
    )
}

private fun DetailsFapiaoItem.showBottomAction(): Boolean {
    // Needs a saved id, a non-blank iNo and an invoice that is not invalid.
    return id > 0 && iNo.trim().isNotEmpty() && !isInvalid
}

private fun DetailsFapiaoItem.typeName(): String {
    // Every type other than 0 and 1 is labelled 增值税.
    return when (type) {
        0 -> "收购"
        1 -> "销售"
        else -> "增值税"
    }
}
