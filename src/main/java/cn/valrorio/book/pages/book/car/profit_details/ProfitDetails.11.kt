package cn.valrorio.book.pages.book.car.profit_details

import cn.valrorio.common.models.BillAuthority
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.ProfitDetail
import cn.valrorio.common.models.ProfitSetting
import cn.valrorio.common.models.SaleType

private fun Map<String, Any?>.toProfitDetailsBillInfo(): ProfitDetailsBillInfo {
    // Every nested converter accepts null, so missing sections produce default objects instead of
    // failing the whole bill. The car image takes only the "first" entry of the image map.
    return ProfitDetailsBillInfo(billId = this["billId"].asLong(), carImage = this["carImage"].asMapValue()?.get("first").asString(), carSystem = this["carSystem"].asString(), billType = this["billType"].asString(), firstLicenceDate = this["firstLicenceDate"].asString(), departureDate = this["departureDate"].asString(), vehicleMileage = this["vehicleMileage"].asString(), carType = this["carType"].asString(), carMotor = this["carMotor"].asString(), carGearbox = this["carGearbox"].asString(), getcarPersonInfo = this["getcarPersonInfo"].toPersonInfo(), salePersonInfo = this["salePersonInfo"].toPersonInfo(), getCarDate = this["getCarDate"].asString(), saleStatus = this["saleStatus"].asString(), saleDate = this["saleDate"].asString(), salePerson = this["salePerson"].asString(), saleType = this["saleType"].toSaleTypeInfo(), profitSetting = this["profitSetting"].toProfitSettingInfo(), allSale = this["allSale"].toMoneyInfo(), allCost = this["allCost"].toMoneyInfo(), allYeji = this["allYeji"].toMoneyInfo(), yingli = this["yingli"].toMoneyInfo(), lirun = this["lirun"].toMoneyInfo(), dijia = this["dijia"].toMoneyInfo(), staffPrice = this["staffPrice"].asDouble(), hecheProfit = this["hecheProfit"].asDouble(), staffAllSale = this["staffAllSale"].asBoolean(), getcarPersonId = this["getcarPersonId"].asLong(), salePersonId = this["salePersonId"].asLong(), billAuthority = this["billAuthority"].toBillAuthorityInfo(), costList = this["costList"].toCostGroups(), saleList = this["saleList"].toSaleGroups())
}

// Prefers an explicit "value", then a numeric "name", then the raw value itself.
private fun Any?.toMoneyInfo(): ProfitDetailsMoneyInfo {
    // Key presence is checked apart from the parsed number, so a "value" of 0 still counts as
    // given and is not mistaken for an absent key.
    val src = this.asMapValue()
    val rawName = src?.get("name").asString().trim()
    val hasValueField = src?.containsKey("value") == true
    val valueField = src?.get("value").asDouble()

    // An explicit "value" key wins even when its content is zero or not a number, and "name" is
    // then ignored.
    if (hasValueField) return makeMoney(valueField)
    // The "--" placeholder keeps its text for display but counts as 0.0 in any sum.
    if (rawName == "--") return ProfitDetailsMoneyInfo(name = "--", value = 0.0)
    if (rawName.isNotBlank()) {
        // Only a name that parses as a number is used; other text falls through to the raw value
        // below.
        val parsedName = rawName.parseStrictNumber()
        if (parsedName != null) return makeMoney(parsedName)
    }

    // Covers a bare number or numeric string passed in place of a map.
    val parsedSource = this.asString().parseStrictNumber()
    // A parsed zero falls through to the "0" default, so name "0" always means no usable amount
    // was found. The cost mapping relies on this marker.
    if (parsedSource != null && parsedSource != 0.0) return makeMoney(parsedSource)
    return ProfitDetailsMoneyInfo(name = "0", value = 0.0)
}

private fun Any?.toPersonInfo(): ProfitDetailsPersonInfo {
    val map = this.asMapValue()
    return ProfitDetailsPersonInfo(userId = map?.get("userId").asLong(), name = map?.get("name").asString(), portrait = map?.get("portrait").asString())
}

private fun Any?.toApprovalInfo(): ProfitDetailsApprovalInfo {
    val map = this.asMapValue()
    // Covers both a missing status, through the default, and a present but blank one, through
    // ifBlank.
    return ProfitDetailsApprovalInfo(status = map?.get("status").asString(defaultValue = "未申请").ifBlank { "未申请" }, recheck = map?.get("recheck").asBoolean())
}

private fun ProfitSetting.toProfitSettingInfo(): ProfitSettingInfo {
    return ProfitSettingInfo(showProfit = showProfit, profitType = profitType, getcarPersonProfit = getcarPersonProfit.asDouble(), salePersonProfit = salePersonProfit.asDouble(), staffProfitPer = staffProfitPer.asDouble(), staffProfitPer2 = staffProfitPer2.asDouble(), staffProfitJoin = staffProfitJoin, staffProfitJoin2 = staffProfitJoin2, profitDetails = (profitDetails as List<*>).mapNotNull { it.toProfitDetailInfo() })
}

private fun Any?.toProfitSettingInfo(): ProfitSettingInfo {
    val map = this.asMapValue()
    return ProfitSettingInfo(showProfit = map?.get("showProfit").asBoolean(), profitType = map?.get("profitType").asInt(), getcarPersonProfit = map?.get("getcarPersonProfit").asDouble(), salePersonProfit = map?.get("salePersonProfit").asDouble(), staffProfitPer = map?.get("staffProfitPer").asDouble(), staffProfitPer2 = map?.get("staffProfitPer2").asDouble(), staffProfitJoin = map?.get("staffProfitJoin").asInt(), staffProfitJoin2 = map?.get("staffProfitJoin2").asInt(), profitDetails = map?.get("profitDetails").asListValue().mapNotNull { it.toProfitDetailInfo() })
}

/**
 * Returns null for anything that is neither a ProfitDetail nor a map, so callers using mapNotNull
 * drop such entries.
 */
private fun Any?.toProfitDetailInfo(): ProfitDetailInfo? {
    if (this is ProfitDetail) return ProfitDetailInfo(userId = this.userId, profit = this.profit, name = this.name)
    val map = this.asMapValue() ?: return null
    return ProfitDetailInfo(userId = map["userId"].asLong(), profit = map["profit"].asDouble(), name = map["name"].asString())
}

private fun BillAuthority.toBillAuthorityInfo(): BillAuthorityInfo {
    return BillAuthorityInfo(getSaleMoney = getSaleMoney, coreStaffGetSaleMoney = coreStaffGetSaleMoney, getcarPersonGetSaleMoney = getcarPersonGetSaleMoney, salePersonGetSaleMoney = salePersonGetSaleMoney, getSale = getSale, onlyAllowCoreStaffGetSale = onlyAllowCoreStaffGetSale, onlyAllowStaffSale = onlyAllowStaffSale, onlyAllowCoreStaffSale = onlyAllowCoreStaffSale, onlyAllowGetcarPersonSale = onlyAllowGetcarPersonSale, onlyAllowSalePersonSale = onlyAllowSalePersonSale, salePersonGetSale = salePersonGetSale, getcarPersonGetSale = getcarPersonGetSale)
}

private fun Any?.toBillAuthorityInfo(): BillAuthorityInfo {
    val map = this.asMapValue()
    return BillAuthorityInfo(getSaleMoney = map?.get("getSaleMoney").asBoolean(), coreStaffGetSaleMoney = map?.get("coreStaffGetSaleMoney").asBoolean(), getcarPersonGetSaleMoney = map?.get("getcarPersonGetSaleMoney").asBoolean(), salePersonGetSaleMoney = map?.get("salePersonGetSaleMoney").asBoolean(), getSale = map?.get("getSale").asBoolean(), onlyAllowCoreStaffGetSale = map?.get("onlyAllowCoreStaffGetSale").asBoolean(), onlyAllowStaffSale = map?.get("onlyAllowStaffSale").asBoolean(), onlyAllowCoreStaffSale = map?.get("onlyAllowCoreStaffSale").asBoolean(), onlyAllowGetcarPersonSale = map?.get("onlyAllowGetcarPersonSale").asBoolean(), onlyAllowSalePersonSale = map?.get("onlyAllowSalePersonSale").asBoolean(), salePersonGetSale = map?.get("salePersonGetSale").asBoolean(), getcarPersonGetSale = map?.get("getcarPersonGetSale").asBoolean())
}

private fun SaleType.toSaleTypeInfo(): SaleTypeInfo {
    // A blank sale type falls back to the same default as the map-based overload.
    return SaleTypeInfo(type = type.ifBlank { "全款销售" }, money = money, downPayment = downPayment, monthlyMoney = monthlyMoney)
}

private fun Any?.toSaleTypeInfo(): SaleTypeInfo {
    val map = this.asMapValue()
    return SaleTypeInfo(type = map?.get("type").asString(defaultValue = "全款销售").ifBlank { "全款销售" }, money = map?.get("money").asString(), downPayment = map?.get("downPayment").asString(), monthlyMoney = map?.get("monthlyMoney").asString())
}

/**
 * Elements may be typed models or raw maps; anything else is dropped rather than failing the whole
 * list.
 */
private fun Any?.toCostGroups(): List<BillCostGroup> {
    return this.asListValue().mapNotNull { item ->
        when (item) {
            is CommonCostItem -> item.toCostGroup()
            else -> item.asMapValue()?.toCostGroup()
        }
    }
}

private fun Any?.toSaleGroups(): List<BillSaleGroup> {
    return this.asListValue().mapNotNull { item ->
        when (item) {
            is CommonSaleItem -> item.toSaleGroup()
            else -> item.asMapValue()?.toSaleGroup()
        }
    }
}

private fun CommonCostItem.toCostGroup(): BillCostGroup {
    val allMoneyInfo = this.allMoney.toMoneyInfo()
    // A blank display name falls back to costName, and a blank approval state falls back to the
    // default.
    return BillCostGroup(costId = costId, costName = costName, costAmount = costAmount, costTime = costTime, name = name.ifBlank { costName }, allMoney = allMoneyInfo, payStatus = payStatus, payer = ProfitDetailsPersonInfo(userId = payer.userId.asLong(), name = payer.name, portrait = payer.portrait), payDate = payDate, remarks = remarks, imgList = imgList, refund = refund, refundId = refundId, lastApproval = lastApproval.ifBlank { "未申请" }, items = items.map { it.toCostSubItem() }, isOffChildItem = isOffChildItem)
}

private fun Map<String, Any?>.toCostGroup(): BillCostGroup {
    val costAmount = this["costAmount"].asDouble()
    val allMoney = this["allMoney"].toMoneyInfo()
    // When allMoney yields the "0" marker but costAmount is set, the amount is rebuilt from
    // costAmount, e.g. no allMoney and costAmount 1500.0 gives makeMoney(1500.0). A real "value"
    // of 0 is not replaced.
    return BillCostGroup(costId = this["costId"].asLong(), costName = this["costName"].asString(), costAmount = costAmount, costTime = this["costTime"].asString(), name = this["name"].asString(defaultValue = this["costName"].asString()), allMoney = if (allMoney.name == "0" && costAmount != 0.0) makeMoney(costAmount) else allMoney, payStatus = this["payStatus"].asString(), payer = this["payer"].toPersonInfo(), payDate = this["payDate"].asString(), remarks = this["remarks"].asString(), imgList = this["imgList"].asStringList(), refund = this["refund"].asDouble(), refundId = this["refundId"].asLong(), lastApproval = this["lastApproval"].asString(defaultValue = "未申请").ifBlank { "未申请" }, items = this["items"].asListValue().mapNotNull { item ->
        val sub = item.asMapValue() ?: return@mapNotNull null
        val money = sub["money"].toMoneyInfo()
        val remainder = sub["remainder"].toMoneyInfo()
        ProfitDetailsCostSubItem(money = money, remainder = remainder, payStatus = sub["payStatus"].asString(), payer = sub["payer"].toPersonInfo(), payDate = sub["payDate"].asString(), approval = sub["approval"].toApprovalInfo())
    }.ifEmpty {
        // Map input always yields at least one default sub-item, so consumers never see an empty
        // item list. The typed CommonCostItem path maps its items as they are.
        listOf(ProfitDetailsCostSubItem())
    }, isOffChildItem = this["isOffChildItem"].asBoolean(defaultValue = true))
}

private fun BillCostSubItem.toCostSubItem(): ProfitDetailsCostSubItem {
    return ProfitDetailsCostSubItem(money = this.money.toMoneyInfo(), remainder = this.remainder.toMoneyInfo(), payStatus = this.payStatus, payer = ProfitDetailsPersonInfo(this.payer.userId.asLong(), this.payer.name, this.payer.portrait), payDate = this.payDate, approval = ProfitDetailsApprovalInfo(status = this.approval.status.ifBlank { "未申请" }, recheck = this.approval.recheck))
}
