package cn.valrorio.book.pages.book.car.profit_details

import cn.valrorio.book.pages.book.car.create.components.BillItemSaleTypeView
import cn.valrorio.common.models.BillApprovalInfo
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.models.BillItemMoney
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.models.PersonInfo
import cn.valrorio.common.utils.FormatUtil

// Conversions between bill, cost, sale and profit-detail models, plus formatting and trace summary helpers.

private fun CommonSaleItem.toSaleGroup(): BillSaleGroup =
    BillSaleGroup(
        saleId = saleId,
        saleName = saleName,
        saleAmount = saleAmount,
        saleTime = saleTime,
        name = name.ifBlank { saleName },
        allMoney = allMoney.toMoneyInfo(),
        saleStatus = saleStatus,
        payee = ProfitDetailsPersonInfo(
            userId = payee.userId.asLong(),
            name = payee.name,
            portrait = payee.portrait
        ),
        receiptDate = receiptDate,
        remarks = remarks,
        imgList = imgList,
        refund = refund,
        refundId = refundId,
        lastApproval = lastApproval.ifBlank { "未申请" },
        items = items.map { it.toSaleSubItem() },
        isOffChildItem = isOffChildItem
    )

/**
 * Builds a sale group from a loosely typed map. Missing keys fall back to defaults, isOffChildItem
 * defaults to true, and a blank lastApproval becomes the placeholder status.
 */
private fun Map<String, Any?>.toSaleGroup(): BillSaleGroup {
    val saleAmount = this["saleAmount"].asDouble()
    val parsedMoney = this["allMoney"].toMoneyInfo()
    // Fall back to the plain sale amount when the parsed money has no readable name
    val money = if (parsedMoney.name == "0" && saleAmount != 0.0) makeMoney(saleAmount) else parsedMoney
    // Items that are not maps are dropped. An empty result is replaced by one default sub item, so
    // the group always has at least one row.
    return BillSaleGroup(
        saleId = this["saleId"].asLong(),
        saleName = this["saleName"].asString(),
        saleAmount = saleAmount,
        saleTime = this["saleTime"].asString(),
        name = this["name"].asString(this["saleName"].asString()),
        allMoney = money,
        saleStatus = this["saleStatus"].asString(),
        payee = this["payee"].toPersonInfo(),
        receiptDate = this["receiptDate"].asString(),
        remarks = this["remarks"].asString(),
        imgList = this["imgList"].asStringList(),
        refund = this["refund"].asDouble(),
        refundId = this["refundId"].asLong(),
        lastApproval = this["lastApproval"].asString("未申请").ifBlank { "未申请" },
        items = this["items"].asListValue().mapNotNull { value ->
            value.asMapValue()?.let { item ->
                ProfitDetailsSaleSubItem(
                    money = item["money"].toMoneyInfo(),
                    remainder = item["remainder"].toMoneyInfo(),
                    saleStatus = item["saleStatus"].asString(),
                    payee = item["payee"].toPersonInfo(),
                    receiptDate = item["receiptDate"].asString(),
                    approval = item["approval"].toApprovalInfo(),
                    serviceCharge = item["serviceCharge"].toMoneyInfo()
                )
            }
        }.ifEmpty { listOf(ProfitDetailsSaleSubItem()) },
        isOffChildItem = this["isOffChildItem"].asBoolean(true)
    )
}

/**
 * A blank approval status is replaced by the same placeholder that sale groups use for
 * lastApproval.
 */
private fun BillSaleSubItem.toSaleSubItem(): ProfitDetailsSaleSubItem =
    ProfitDetailsSaleSubItem(
        money = money.toMoneyInfo(),
        remainder = remainder.toMoneyInfo(),
        saleStatus = saleStatus,
        payee = ProfitDetailsPersonInfo(
            userId = payee.userId.asLong(),
            name = payee.name,
            portrait = payee.portrait
        ),
        receiptDate = receiptDate,
        approval = ProfitDetailsApprovalInfo(
            status = approval.status.ifBlank { "未申请" },
            recheck = approval.recheck
        ),
        serviceCharge = serviceCharge.toMoneyInfo()
    )

/**
 * The payee is copied from the payer, so both fields of the cost item hold the same person.
 */
private fun BillCostGroup.toCommonCostItem(): CommonCostItem =
    CommonCostItem(
        costId = costId,
        costName = costName,
        costAmount = costAmount,
        costTime = costTime,
        name = name,
        allMoney = allMoney.toBillItemMoney(),
        payStatus = payStatus,
        payer = payer.toBillItemPerson(),
        payDate = payDate,
        items = items.map { it.toBillCostSubItem() },
        remarks = remarks,
        refund = refund,
        refundId = refundId,
        payee = PersonInfo(
            userId = payer.userId,
            name = payer.name,
            portrait = payer.portrait
        ),
        imgList = imgList,
        isOffChildItem = isOffChildItem,
        lastApproval = lastApproval
    )

private fun ProfitDetailsCostSubItem.toBillCostSubItem(): BillCostSubItem =
    BillCostSubItem(
        money = money.toBillItemMoney(),
        remainder = remainder.toBillItemMoney(),
        payStatus = payStatus,
        payer = payer.toBillItemPerson(),
        payDate = payDate,
        approval = approval.toBillApprovalInfo()
    )

/**
 * The buyer is copied from the payee, so both fields of the sale item hold the same person.
 */
private fun BillSaleGroup.toCommonSaleItem(): CommonSaleItem =
    CommonSaleItem(
        saleId = saleId,
        saleName = saleName,
        saleAmount = saleAmount,
        saleTime = saleTime,
        name = name,
        allMoney = allMoney.toBillItemMoney(),
        saleStatus = saleStatus,
        payee = payee.toBillItemPerson(),
        receiptDate = receiptDate,
        items = items.map { it.toBillSaleSubItem() },
        remarks = remarks,
        refund = refund,
        refundId = refundId,
        buyer = PersonInfo(
            userId = payee.userId,
            name = payee.name,
            portrait = payee.portrait
        ),
        imgList = imgList,
        isOffChildItem = isOffChildItem,
        lastApproval = lastApproval
    )

private fun ProfitDetailsSaleSubItem.toBillSaleSubItem(): BillSaleSubItem =
    BillSaleSubItem(
        money = money.toBillItemMoney(),
        remainder = remainder.toBillItemMoney(),
        serviceCharge = serviceCharge.toBillItemMoney(),
        saleStatus = saleStatus,
        payee = payee.toBillItemPerson(),
        receiptDate = receiptDate,
        approval = approval.toBillApprovalInfo()
    )

/**
 * The numeric value is turned back into text with 2 digits through FormatUtil.formatStatAmount,
 * not copied from name.
 */
private fun ProfitDetailsMoneyInfo.toBillItemMoney(): BillItemMoney =
    BillItemMoney(name = name, value = formatAmount(value, 2))

/**
 * The Long id becomes text, so an id of 0 comes out as "0" rather than blank.
 */
private fun ProfitDetailsPersonInfo.toBillItemPerson(): BillItemPerson =
    BillItemPerson(userId = userId.toString(), name = name, portrait = portrait)

private fun ProfitDetailsApprovalInfo.toBillApprovalInfo(): BillApprovalInfo =
    BillApprovalInfo(status = status, recheck = recheck)

/**
 * A blank name becomes "0". The value text is parsed with the number from name as its default, so
 * a blank value with name "12.5" gives 12.5.
 */
private fun BillItemMoney.toMoneyInfo(): ProfitDetailsMoneyInfo =
    ProfitDetailsMoneyInfo(name = name.ifBlank { "0" }, value = value.asDouble(name.asDouble()))

private fun MoneyInfo.toProfitDetailsMoneyInfo(): ProfitDetailsMoneyInfo =
    ProfitDetailsMoneyInfo(name = name.ifBlank { "0" }, value = value)

private fun SaleTypeInfo.toBillItemSaleTypeView(): BillItemSaleTypeView =
    BillItemSaleTypeView(money = money, downPayment = downPayment, monthlyMoney = monthlyMoney, type = type)

/**
 * Name and value come from the same number, so they always agree.
 */
private fun makeMoney(value: Double): ProfitDetailsMoneyInfo =
    ProfitDetailsMoneyInfo(name = formatAmount(value, 2), value = value)

private fun formatAmount(value: Double, digits: Int): String = FormatUtil.formatStatAmount(value, digits)

/**
 * Either of these two status strings counts as sold.
 */
private fun ProfitDetailsBillInfo.soldStatus(): Boolean =
    saleStatus == "已售" || saleStatus == "宸插敭"

/**
 * Motorcycles use the plain kilometre unit. Every other car type uses the ten-thousand-kilometre
 * unit.
 */
private fun ProfitDetailsBillInfo.mileageUnit(): String =
    if (carType == "摩托车") "公里" else "万公里"

/**
 * This is true only for a bill with a positive id whose car, image, totals and both lists are all
 * empty. Any one filled field means no detail fetch is needed.
 */
fun ProfitDetailsBillInfo.needsServerDetail(): Boolean =
    billId > 0 &&
        carSystem.isBlank() &&
        carImageFirst.isBlank() &&
        allCost.value == 0.0 &&
        allSale.value == 0.0 &&
        costList.isEmpty() &&
        saleList.isEmpty()

/**
 * Only the first 12 keys are listed, with ",..." when there are more. Ids are read at the top
 * level and from the nested bill and book maps, so the trace shows where an id was found.
 */
private fun Map<String, Any?>.traceMapSummary(): String {
    val keys = keys.take(12).joinToString(",")
    val overflow = if (size > 12) ",..." else ""
    val bill = this["bill"].asMapValue()
    return "Map(size=$size keys=$keys$overflow billId=${this["billId"].asLong()} routeBillId=${this["routeBillId"].asLong()} id=${this["id"].asLong()} nestedBillId=${bill?.get("billId").asLong()} bookId=${this["bookId"].asLong()} nestedBookId=${this["book"].asMapValue()?.get("bookId").asLong()})"
}

private fun ProfitDetailsRouteState.traceSummary(): String =
    "route(bill=${bill.traceSummary()} stats=${statistics.traceSummary()} bookId=${book.bookId} bookRole=${book.bookRole} closed=$closed target=${target?.name ?: ""})"

private fun StatisticsInfo.traceSummary(): String =
    "yingli=${yingli.money.name}/${yingli.money.value} lirun=${lirun.money.name}/${lirun.money.value} showDijia=$showDijia lockCost=$lockCost lockSale=$lockSale"

/**
 * The image is logged as a 0/1 flag, and the car system goes through tracePreview instead of being
 * logged in full.
 */
private fun ProfitDetailsBillInfo.traceSummary(): String =
    "billId=$billId car=${carSystem.tracePreview()} img=${if (carImageFirst.isBlank()) 0 else 1} mileage=$vehicleMileage allCost=${allCost.name}/${allCost.value} allSale=${allSale.name}/${allSale.value} cost=${costList.size} sale=${saleList.size} profitDetails=${profitSetting.profitDetails.size} getcar=${getcarPersonInfo.userId}:${getcarPersonInfo.name} salePerson=${salePersonInfo.userId}:${salePersonInfo.name}"
