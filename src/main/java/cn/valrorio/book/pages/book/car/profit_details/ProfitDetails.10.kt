package cn.valrorio.book.pages.book.car.profit_details

import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.models.BillDetail
import cn.valrorio.core.utils.Logger

private val profitDetailsLogger = Logger("BookCarProfitDetails")

private fun ProfitDetailsBillInfo.getMemberProfit(userId: Long, bookRole: String): Double {
    val isJoiner = bookRole == "合伙人"
    val isManager = bookRole == "管理员"
    // Every role other than 管理员 and 合伙人 counts as staff, including 核心员工 and a blank role.
    val isStaff = !(isManager || isJoiner)
    val isCoreStaff = bookRole == "核心员工"
    val authority = billAuthority
    val profit = profitSetting
    val coreStaffViewSalePrice = isCoreStaff && authority.coreStaffGetSaleMoney
    val getcarPersonViewSalePrice = getcarPersonId == userId && authority.getcarPersonGetSaleMoney
    val salePersonViewSalePrice = salePersonId == userId && authority.salePersonGetSaleMoney
    val hasSalePriceVisibility = authority.getSaleMoney || coreStaffViewSalePrice || getcarPersonViewSalePrice || salePersonViewSalePrice
    // Managers and partners always see the internal sale price. Staff need one of the sale-money
    // grants.
    val showInternalSalePrice = !isStaff || hasSalePriceVisibility
    val detailedStaffSalePrice = staffAllSale
    val saleTotalSimple = allSale.value
    // hecheProfit is counted as cost, so it lowers every margin below.
    val costTotalSimple = allCost.value + hecheProfit
    // A zero staffPrice means no internal price, so the margin is 0 rather than the whole sale
    // total. Sale 100000 and staffPrice 90000 give 10000.
    val actionSalePrice = if (staffPrice == 0.0) 0.0 else saleTotalSimple - staffPrice
    val grossRevenueSimple = saleTotalSimple - costTotalSimple

    if (!isStaff) {
        // With profit hidden, managers and partners get 0 before anything is computed.
        if (!profit.showProfit) return 0.0
        var myProfitPercent = 0.0
        if (salePersonId == userId) myProfitPercent += profit.salePersonProfit / 100.0
        if (getcarPersonId == userId) myProfitPercent += profit.getcarPersonProfit / 100.0

        var allPersons = 0.0
        var personMoney = 0.0
        var personPercent = 0.0
        var fixedMoney = 0.0
        // Type 1 sums every share; the other types take the first entry of the user
        for (item in profit.profitDetails) {
            val money = item.profit
            if (profit.profitType == 1) {
                // If the user appears more than once, the last entry's share is kept.
                if (item.userId == userId) personMoney = money
                allPersons += money
                continue
            }
            if (item.userId != userId) continue
            when (profit.profitType) {
                2 -> fixedMoney = money
                else -> personPercent = money / 100.0
            }
            // Only the user's first entry counts for the non-summing types.
            break
        }

        // This local hides the bill's staffPrice for the rest of this branch. Rates 5 and 3 on a
        // margin of 10000 give 800.
        val staffPrice = (profit.staffProfitPer + profit.staffProfitPer2) / 100.0 * actionSalePrice

        return when (profit.profitType) {
            1 -> {
                val salePersonPercent = profit.salePersonProfit + profit.getcarPersonProfit
                // A zero share total yields 0 instead of dividing by zero. Shares 30 and 70 give
                // this user 0.3.
                if (allPersons == 0.0) 0.0 else (saleTotalSimple - costTotalSimple - salePersonPercent - staffPrice) * (personMoney / allPersons) + myProfitPercent * 100
            }
            2 -> fixedMoney
            0 -> {
                // Combines the member percentage with any sale or pickup percentage. (100000 -
                // 80000 - 800) × (0.2 + 0.05) = 4800.
                var myProfit = (saleTotalSimple - costTotalSimple - staffPrice) * (personPercent + myProfitPercent)
                if (profit.staffProfitJoin == 1 && salePersonId == userId) {
                    myProfit += profit.staffProfitPer / 100.0 * actionSalePrice
                }
                if (profit.staffProfitJoin2 == 1 && getcarPersonId == userId) {
                    myProfit += actionSalePrice * (profit.staffProfitPer2 / 100.0)
                }
                myProfit
            }
            else -> (saleTotalSimple - costTotalSimple) * personPercent
        }
    } else {
        // 员工账单权限
        var myProfitPercent = 0.0
        // A user who is both sale and pickup person gets both rates added.
        if (salePersonId == userId) myProfitPercent += profit.staffProfitPer / 100.0
        if (getcarPersonId == userId) myProfitPercent += profit.staffProfitPer2 / 100.0

        val myProfitSimple = when (profit.profitType) {
            0 -> actionSalePrice * myProfitPercent
            1 -> actionSalePrice * myProfitPercent
            // A fixed amount per member. A user without an entry gets 0.
            2 -> profit.profitDetails.find { it.userId == userId }?.profit ?: 0.0
            else -> {
                val member = profit.profitDetails.find { it.userId == userId }
                // The member's entry is a percentage of sale minus cost including hecheProfit.
                grossRevenueSimple * ((member?.profit ?: 0.0) / 100.0)
            }
        }

        val onlyAllowGetcarSale = getcarPersonId == userId && authority.onlyAllowGetcarPersonSale
        val onlyAllowSalePersonSale = salePersonId == userId && authority.onlyAllowSalePersonSale
        val hasAllGetSale = authority.getSale ||
            (isCoreStaff && authority.onlyAllowCoreStaffGetSale) ||
            (
                if (authority.onlyAllowStaffSale || (isCoreStaff && authority.onlyAllowCoreStaffSale) || onlyAllowGetcarSale || onlyAllowSalePersonSale) {
                    detailedStaffSalePrice
                } else {
                    (salePersonId == userId && authority.salePersonGetSale) ||
                    (getcarPersonId == userId && authority.getcarPersonGetSale)
                }
            )

        return if (staffPrice > 0.0 && showInternalSalePrice && hasAllGetSale) {
            if (!profit.showProfit) 0.0 else myProfitSimple
        } else {
            if (!profit.showProfit) 0.0 else myProfitSimple
        }
    }
}

private fun Map<String, Any?>.toProfitDetailsRouteState(): ProfitDetailsRouteState {
    val routeContainer = unwrapRouteParams()
    val rawBill = routeContainer["bill"]
    val billMap = rawBill.asMapValue()
    val routeBillId = routeContainer["billId"].asLong()
    // A positive billId at the route level overrides the id carried inside the bill.
    val billId = if (rawBill is BillDetail) {
        rawBill.billId
    } else {
        billMap?.get("billId").asLong()
    }.let { value ->
        if (routeBillId > 0L) routeBillId else value
    }
    // The registered service is looked up by the resolved id, so the route-level id decides which
    // service is used.
    val billService = serviceRegistry.getBillService(billId)
    val serviceRouteParams = billService?.routeParams?.unwrapRouteParams().orEmpty()
    val serviceBookMap = serviceRouteParams["book"].asMapValue()
    // Statistics come from the service first, then the route map, then defaults.
    val fallbackStatistics = billService?.toProfitDetailsStatisticsInfo()
        ?: routeContainer["statistics"].asMapValue()?.toStatisticsInfo()
        ?: StatisticsInfo()
    // A registered service's bill takes precedence over any bill passed in the route.
    val fallbackBillFromService = billService?.let { it.bill.toProfitDetailsBillInfo() }
    val fallbackBill = fallbackBillFromService ?: when {
        rawBill is BillDetail -> rawBill.toProfitDetailsBillInfo()
        billMap != null -> billMap.toProfitDetailsBillInfo()
        else -> ProfitDetailsBillInfo()
    }
    val serviceBook = serviceBookMap?.toProfitDetailsBookInfo()
    val routeBook = routeContainer["book"].asMapValue()?.toProfitDetailsBookInfo()
        ?: ProfitDetailsBookInfo()
    // The service book wins, but an empty id or role falls back to the route book
    val finalBook = serviceBook?.copy(
        bookId = serviceBook.bookId.takeIf { it > 0L } ?: routeBook.bookId,
        bookRole = if (serviceBook.bookRole.isBlank()) routeBook.bookRole else serviceBook.bookRole
    ) ?: routeBook
    val routeTarget = serviceRouteParams["target"].toTargetInfo()
        ?: routeContainer["target"].toTargetInfo()
    val state = ProfitDetailsRouteState(
            bill = fallbackBill,
            statistics = fallbackStatistics.syncFallback(fallbackBill),
            book = finalBook,
            closed = when {
                // A registered service decides the closed flag. The route value is used only
                // without one.
                billService != null -> billService.bill.closed
                else -> routeContainer["closed"].asBoolean()
            },
            target = routeTarget
        )
    profitDetailsLogger.warn(
        "[ProfitDetailsTrace] route.parse root=${routeContainer.traceMapSummary()} " +
            "billId=$billId serviceHit=${billService != null} serviceBillId=${billService?.bill?.billId ?: 0L} " +
            "serviceParams=${serviceRouteParams.traceMapSummary()} state=${traceSummary(state)}"
    )
    return state
}

private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> {
    // Only one wrapper level is removed, checked in the order param, params, data. A map without
    // any of them is used as is.
    return this["param"].asMapValue()
        ?: this["params"].asMapValue()
        ?: this["data"].asMapValue()
        ?: this
}

/**
 * A statistics amount whose text is "0" is taken as unfilled and replaced by the bill's amount
 * when that has text.
 */
private fun StatisticsInfo.syncFallback(bill: ProfitDetailsBillInfo): StatisticsInfo =
    copy(
        yingli = if (yingli.money.name == "0" && bill.yingli.name.isNotBlank()) {
            yingli.copy(money = bill.yingli)
        } else {
            yingli
        },
        lirun = if (lirun.money.name == "0" && bill.lirun.name.isNotBlank()) {
            lirun.copy(money = bill.lirun)
        } else {
            lirun
        }
    )

private fun BillService.toProfitDetailsStatisticsInfo(): StatisticsInfo {
    val currentBookRole = this.currentBookRole()
    // Staff get performance and commission figures. Managers and partners get profit figures.
    val isStaff = currentBookRole != "管理员" && currentBookRole != "合伙人"
    val statisticsLockState = this.statisticsLockState()
    return StatisticsInfo(
        showDijia = showInternalFloorPrice(),
        lockCost = statisticsLockState.first,
        lockSale = statisticsLockState.second,
        yingli = StatisticsItem(
            name = if (isStaff) "总业绩" else "总利润",
            money = (if (isStaff) bill.yeji else bill.yingli).toProfitDetailsMoneyInfo()
        ),
        lirun = StatisticsItem(
            name = if (isStaff) "我的提成" else "我的利润",
            money = (if (isStaff) bill.ticheng else bill.lirun).toProfitDetailsMoneyInfo()
        )
    )
}

private fun Any?.toTargetInfo(): ProfitDetailsTargetInfo? {
    val map = asMapValue()
    // A missing or blank name yields null, so the caller falls back to the next target source.
    val name = map?.get("name").asString().trim()
    return if (name.isBlank()) null else ProfitDetailsTargetInfo(name)
}

private fun Map<String, Any?>.toProfitDetailsBookInfo(): ProfitDetailsBookInfo {
    return ProfitDetailsBookInfo(
        bookId = this["bookId"].asLong(),
        bookRole = this["bookRole"].asString()
    )
}

private fun Map<String, Any?>.toStatisticsInfo(): StatisticsInfo {
    return StatisticsInfo(
        showDijia = this["showDijia"].asBoolean(),
        lockCost = this["lockCost"].asBoolean(),
        lockSale = this["lockSale"].asBoolean(),
        yingli = this["yingli"].toStatisticsItem(),
        lirun = this["lirun"].toStatisticsItem()
    )
}

private fun Any?.toStatisticsItem(): StatisticsItem {
    val map = asMapValue()
    // Money may sit under "money" or be the item value itself.
    val nestedMoney = map?.get("money")?.toMoneyInfo()
    return StatisticsItem(
        name = map?.get("name").asString(),
        money = nestedMoney ?: toMoneyInfo()
    )
}

private fun BillDetail.toProfitDetailsBillInfo(): ProfitDetailsBillInfo {
    return ProfitDetailsBillInfo(
        billId = billId,
        carImage = carImage.first,
        carSystem = carSystem,
        billType = billType,
        firstLicenceDate = firstLicenceDate,
        departureDate = departureDate,
        vehicleMileage = vehicleMileage,
        carType = carType,
        carMotor = carMotor,
        carGearbox = carGearbox,
        getcarPersonInfo = ProfitDetailsPersonInfo(
            userId = getcarPersonInfo.userId,
            userName = getcarPersonInfo.name
        ),
        salePersonInfo = ProfitDetailsPersonInfo(
            userId = salePersonInfo.userId,
            userName = salePersonInfo.name
        ),
        getCarDate = getCarDate,
        saleStatus = saleStatus,
        saleDate = saleDate,
        salePerson = salePerson,
        saleType = saleType.toSaleTypeInfo(),
        profitSetting = profitSetting.toProfitSettingInfo(),
        allSale = ProfitDetailsMoneyInfo(allSale.name, allSale.value),
        allCost = ProfitDetailsMoneyInfo(allCost.name, allCost.value),
        allYeji = ProfitDetailsMoneyInfo(allYeji.name, allYeji.value),
        yingli = ProfitDetailsMoneyInfo(yingli.name, yingli.value),
        lirun = ProfitDetailsMoneyInfo(lirun.name, lirun.value),
        dijia = ProfitDetailsMoneyInfo(dijia.name, dijia.value),
        staffPrice = staffPrice,
        hecheProfit = hecheProfit,
        staffAllSale = billAuthority.staffSaleMoney > 0.0,
        getcarPersonId = getcarPersonId,
        salePersonId = salePersonId.asLong(),
        billAuthority = billAuthority.toBillAuthorityInfo(),
        costList = costList.map { it.toCostGroup() },
        saleList = saleList.map { it.toSaleGroup() }
    )
}
