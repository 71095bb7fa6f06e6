package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sends the chosen bill menu entry to its page, callback or background load.
private fun openBillMenu(
    billService: BillService,
    scope: CoroutineScope,
    routeIsAssess: Boolean,
    routeParams: Map<String, Any?>,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    navigatingToChild: MutableState<Boolean>,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
    currentTabIndex: MutableIntState,
    topMenus: MutableState<Boolean>,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    basicScrollIndex: MutableIntState,
    basicScrollOffset: MutableIntState,
    basicShowMore: MutableState<Boolean>,
    costScrollIndex: MutableIntState,
    costScrollOffset: MutableIntState,
    saleScrollIndex: MutableIntState,
    saleScrollOffset: MutableIntState,
    latestOnNavigate: State<((String, Map<String, Any?>) -> Unit)>,
    renderVersion: MutableIntState,
    contractLoading: MutableState<Boolean>,
    stockActionBusy: MutableState<Boolean>,
    latestOnDone: State<(() -> Unit)>,
    carPriceType: String,
    menuName: String,
) {
    // b is captured once here. Branches that reload the bill read billService.bill again instead
    // of using b.
    val b = billService.bill
    val id = b.billId
    // The book id and book are resolved before the gate. Book and role are only consulted by the
    // profit, alarm and authority branches.
    val bookId = currentBookId(routeParams)
    val book = bookService.getBook(bookId)
    val bookRole = billService.currentBookRole()
    // Every branch below runs only after this gate passes. When it fails, the user gets a toast
    // and nothing else happens: no navigation and no callback registration.
    if (!isCreateBillMenuAllowed(id, routeIsAssess, b, billService, menuName)) {
        Uni.showToast("请先保存车辆之后才能设置")
        return
    }
    // Dispatch is on the exact display text of the menu entry. If a label in the menu data is
    // renamed, that entry falls through to the else branch.
    when (menuName) {
        "计算器" ->
            {
                // This plain calculator entry passes fixed parameters (index 2, empty price) and
                // no bill data. The two entries below build their parameters from the bill.
                navigateToChild(
                    billService,
                    navigatingToChild,
                    routeBillId,
                    tempRouteBillId,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/discover/calculator/calculator",
                    mapOf("index" to 2, "price" to "")
                )
            }

        "车贷计算" ->
            {
                // The same calculator page, opened with calculatorRouteParams built from the bill
                // with argument 0.
                navigateToChild(
                    billService,
                    navigatingToChild,
                    routeBillId,
                    tempRouteBillId,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/discover/calculator/calculator",
                    calculatorRouteParams(b, 0),
                )
            }

        "车险计算" ->
            {
                // The same calculator page, opened with calculatorRouteParams built from the bill
                // with argument 1.
                navigateToChild(
                    billService,
                    navigatingToChild,
                    routeBillId,
                    tempRouteBillId,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/discover/calculator/calculator",
                    calculatorRouteParams(b, 1),
                )
            }

        "车辆标价" ->
            {
                // Car price routing depends on carPriceType and the assess flag, both of which are
                // passed to openCarPricePage.
                openCarPricePage(
                    billService,
                    tempRouteBillId,
                    routeParams,
                    routeIsAssess,
                    carPriceType,
                    navigatingToChild,
                    routeBillId,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                )
            }

        "出险记录" ->
            run {
                // The callback is registered before navigating so its key exists when the page
                // opens. The same key is sent as both "event" and "callbackId".
                val eventKey = registerRecordCallback(
                    billService = billService,
                    tempRouteBillId = tempRouteBillId,
                    routeBillId = routeBillId,
                    carSystemTagCarSystem = carSystemTagCarSystem,
                    carSystemTagTip = carSystemTagTip,
                    carSystemTagClosed = carSystemTagClosed,
                    topMenuData = topMenuData,
                    renderVersion = renderVersion,
                    prefix = "car_create_claimSettlement_cb",
                    arrayValueKeys = listOf("claimSettlement", "value"),
                    applyFromArray = billService::applyClaimSettlementFromPage
                )
                // Claim settlement and maintenance receive the composed tip from
                // buildMaintenanceCarTip as "carSystem". Battery report and mileage receive the
                // raw carSystem.
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/claim_settlement/claim_settlement",
                    mapOf(
                        "type" to "修改",
                        "billId" to b.billId,
                        "carSystem" to CreateMenuRouteParams.buildMaintenanceCarTip(b),
                        "isXny" to CreateMenuRouteParams.isNewEnergyCar(b),
                        "claimSettlement" to b.claimSettlement,
                        "canModifyInfo" to billService.canModifyInfo(),
                        "modifyMaintenance" to billService.canModifyMaintenance(),
                        "event" to eventKey,
                        "callbackId" to eventKey,
                    )
                )
            }

        "电池报告" ->
            run {
                // This is the same callback pattern as the claim settlement entry. The result is
                // read from "batteryReport" or "value" and applied through
                // applyBatteryReportFromPage.
                val eventKey = registerRecordCallback(
                    billService = billService,
                    tempRouteBillId = tempRouteBillId,
                    routeBillId = routeBillId,
                    carSystemTagCarSystem = carSystemTagCarSystem,
                    carSystemTagTip = carSystemTagTip,
                    carSystemTagClosed = carSystemTagClosed,
                    topMenuData = topMenuData,
                    renderVersion = renderVersion,
                    prefix = "car_create_batteryReport_cb",
                    arrayValueKeys = listOf("batteryReport", "value"),
                    applyFromArray = billService::applyBatteryReportFromPage
                )
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/battery_report/battery_report",
                    mapOf(
                        "type" to "修改",
                        "billId" to b.billId,
                        "carSystem" to b.carSystem,
                        "isXny" to CreateMenuRouteParams.isNewEnergyCar(b),
                        "batteryReport" to b.batteryReport,
                        "canModifyInfo" to billService.canModifyInfo(),
                        "modifyMaintenance" to billService.canModifyMaintenance(),
                        "event" to eventKey,
                        "callbackId" to eventKey,
                    )
                )
            }

        "维保记录" ->
            run {
                // The maintenance result is looked up under three keys, starting with
                // "maintenanceUrl", because the bill stores it as maintenanceUrl.
                val eventKey = registerRecordCallback(
                    billService = billService,
                    tempRouteBillId = tempRouteBillId,
                    routeBillId = routeBillId,
                    carSystemTagCarSystem = carSystemTagCarSystem,
                    carSystemTagTip = carSystemTagTip,
                    carSystemTagClosed = carSystemTagClosed,
                    topMenuData = topMenuData,
                    renderVersion = renderVersion,
                    prefix = "car_create_maintenance_cb",
                    arrayValueKeys = listOf("maintenanceUrl", "maintenance", "value"),
                    applyFromArray = billService::applyMaintenanceFromPage
                )
                // The current maintenanceUrl is sent so the page opens with the existing record.
                // Edits come back through the callback registered above.
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/maintenance/maintenance",
                    mapOf(
                        "type" to "修改",
                        "billId" to b.billId,
                        "carSystem" to CreateMenuRouteParams.buildMaintenanceCarTip(b),
                        "isXny" to CreateMenuRouteParams.isNewEnergyCar(b),
                        "maintenanceUrl" to b.maintenanceUrl,
                        "canModifyInfo" to billService.canModifyInfo(),
                        "modifyMaintenance" to billService.canModifyMaintenance(),
                        "event" to eventKey,
                        "callbackId" to eventKey,
                    )
                )
            }

        "里程记录" ->
            run {
                // This is the same callback pattern. The mileage result is read from
                // "mileagerecord" or "value".
                val eventKey = registerRecordCallback(
                    billService = billService,
                    tempRouteBillId = tempRouteBillId,
                    routeBillId = routeBillId,
                    carSystemTagCarSystem = carSystemTagCarSystem,
                    carSystemTagTip = carSystemTagTip,
                    carSystemTagClosed = carSystemTagClosed,
                    topMenuData = topMenuData,
                    renderVersion = renderVersion,
                    prefix = "car_create_mileagerecord_cb",
                    arrayValueKeys = listOf("mileagerecord", "value"),
                    applyFromArray = billService::applyMileageRecordFromPage
                )
                // The mileage page receives the raw carSystem, not the composed maintenance tip.
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/mileagerecord/mileagerecord",
                    mapOf(
                        "type" to "修改",
                        "billId" to b.billId,
                        "carSystem" to b.carSystem,
                        "isXny" to CreateMenuRouteParams.isNewEnergyCar(b),
                        "mileagerecord" to b.mileagerecord,
                        "canModifyInfo" to billService.canModifyInfo(),
                        "modifyMaintenance" to billService.canModifyMaintenance(),
                        "event" to eventKey,
                        "callbackId" to eventKey,
                    )
                )
            }

        "改成库存", "改成已售" ->
            openSaleStatusPage(
                billService = billService,
                scope = scope,
                stockActionBusy = stockActionBusy,
                navigatingToChild = navigatingToChild,
                latestOnDone = latestOnDone,
                tempRouteBillId = tempRouteBillId,
                routeBillId = routeBillId,
                routeParams = routeParams,
                isModifyBill = isModifyBill,
                topMenuScrollState = topMenuScrollState,
                currentTabIndex = currentTabIndex,
                topMenus = topMenus,
                carSystemTagCarSystem = carSystemTagCarSystem,
                carSystemTagTip = carSystemTagTip,
                carSystemTagClosed = carSystemTagClosed,
                topMenuData = topMenuData,
                basicScrollIndex = basicScrollIndex,
                basicScrollOffset = basicScrollOffset,
                basicShowMore = basicShowMore,
                costScrollIndex = costScrollIndex,
                costScrollOffset = costScrollOffset,
                saleScrollIndex = saleScrollIndex,
                saleScrollOffset = saleScrollOffset,
                latestOnNavigate = latestOnNavigate,
            )
        "发送到库存" ->
            onAssessToStockClick(
                billService,
                scope,
                stockActionBusy,
                navigatingToChild,
                latestOnDone
            )

        "退库" ->
            onExitStockClick(
                billService,
                scope,
                stockActionBusy,
                navigatingToChild,
                latestOnDone
            )

        "开发票" -> {
            // This uses an early return rather than an if block. When the overview auth check
            // fails, the invoice page is never opened and nothing follows.
            if (!ensureOverviewAuthForEdit(billService)) return
            navigateWithBase(
                billService,
                tempRouteBillId,
                routeBillId,
                routeIsAssess,
                routeParams,
                navigatingToChild,
                isModifyBill,
                topMenuScrollState,
                currentTabIndex,
                topMenus,
                carSystemTagCarSystem,
                carSystemTagTip,
                carSystemTagClosed,
                topMenuData,
                basicScrollIndex,
                basicScrollOffset,
                basicShowMore,
                costScrollIndex,
                costScrollOffset,
                saleScrollIndex,
                saleScrollOffset,
                latestOnNavigate,
                "pages/book/fapiao/select/select",
                mapOf(
                    "bill" to b.toCreatePlainMap(),
                    "book" to currentBookMap(routeParams)
                )
            )
        }

        "发送车辆" ->
            if (ensureOverviewAuthForEdit(billService)) {
                // isExit is true only when neither the route nor the bill is an assessment. If
                // either one is an assessment, the share page gets false.
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/share/share/share",
                    mapOf("isExit" to !routeIsAssess && !b.isAssess())
                )
            }

        "签合同" ->
            openContractPage(
                billService = billService,
                scope = scope,
                contractLoading = contractLoading,
                routeParams = routeParams,
                navigatingToChild = navigatingToChild,
                routeBillId = routeBillId,
                tempRouteBillId = tempRouteBillId,
                isModifyBill = isModifyBill,
                topMenuScrollState = topMenuScrollState,
                currentTabIndex = currentTabIndex,
                topMenus = topMenus,
                carSystemTagCarSystem = carSystemTagCarSystem,
                carSystemTagTip = carSystemTagTip,
                carSystemTagClosed = carSystemTagClosed,
                topMenuData = topMenuData,
                basicScrollIndex = basicScrollIndex,
                basicScrollOffset = basicScrollOffset,
                basicShowMore = basicShowMore,
                costScrollIndex = costScrollIndex,
                costScrollOffset = costScrollOffset,
                saleScrollIndex = saleScrollIndex,
                saleScrollOffset = saleScrollOffset,
                latestOnNavigate = latestOnNavigate,
                renderVersion = renderVersion,
            )

        "成员收支" ->
            navigateWithBase(
                billService,
                tempRouteBillId,
                routeBillId,
                routeIsAssess,
                routeParams,
                navigatingToChild,
                isModifyBill,
                topMenuScrollState,
                currentTabIndex,
                topMenus,
                carSystemTagCarSystem,
                carSystemTagTip,
                carSystemTagClosed,
                topMenuData,
                basicScrollIndex,
                basicScrollOffset,
                basicShowMore,
                costScrollIndex,
                costScrollOffset,
                saleScrollIndex,
                saleScrollOffset,
                latestOnNavigate,
                "pages/book/car/profit-details/profit-details"
            )

        "设置利润" ->
            if (canOpenProfitPage(bookRole, book)) {
                // The profit page opens only when the role and book pass canOpenProfitPage. It is
                // given the staff price and realIncome = true.
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/profit/profit",
                    mapOf("carSystem" to b.carSystem, "staffPrice" to billService.staffPriceValue(), "realIncome" to true)
                )
            }

        "设置提醒" ->
            if (canOpenAlarmPage(bookRole, book)) {
                // The alarm page is gated by role and book in the same way as the profit page.
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/alarm/alarm"
                )
            }

        "违章查询" ->
            navigateWithBase(
                billService,
                tempRouteBillId,
                routeBillId,
                routeIsAssess,
                routeParams,
                navigatingToChild,
                isModifyBill,
                topMenuScrollState,
                currentTabIndex,
                topMenus,
                carSystemTagCarSystem,
                carSystemTagTip,
                carSystemTagClosed,
                topMenuData,
                basicScrollIndex,
                basicScrollOffset,
                basicShowMore,
                costScrollIndex,
                costScrollOffset,
                saleScrollIndex,
                saleScrollOffset,
                latestOnNavigate,
                "pages/discover/break-rules2/break-rules"
            )

        "公共便签" ->
            run {
                // The personal flag decides which notepad the callback updates. Here it is false,
                // so the common notepad is used.
                val eventKey = registerNotepadCallback(
                    billService,
                    isModifyBill,
                    tempRouteBillId,
                    routeBillId,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    renderVersion,
                    personal = false
                )
                // A billId of zero or below is sent as 0L. For example, an unsaved bill with id -1
                // is sent as 0. This page sends only "callbackId", not "event".
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/notepad/notepad/notepad",
                    mapOf(
                        "type" to "common",
                        "billId" to if (b.billId > 0) b.billId else 0L,
                        "title" to b.carSystem,
                        "notepad" to b.notepad.toCreatePlainMap(),
                        "canModifyInfo" to billService.canModifyInfo(),
                        "callbackId" to eventKey
                    )
                )
            }

        "个人便签" ->
            run {
                // personal = true routes the callback result to the personal notepad instead of
                // the common one.
                val eventKey = registerNotepadCallback(
                    billService,
                    isModifyBill,
                    tempRouteBillId,
                    routeBillId,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    renderVersion,
                    personal = true
                )
                // This mirrors the common notepad branch. It uses the personal notepad path, type
                // "personal", and b.personalNotepad.
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/notepad-personal/notepad/notepad",
                    mapOf(
                        "type" to "personal",
                        "billId" to if (b.billId > 0) b.billId else 0L,
                        "title" to b.carSystem,
                        "notepad" to b.personalNotepad.toCreatePlainMap(),
                        "canModifyInfo" to billService.canModifyInfo(),
                        "callbackId" to eventKey
                    )
                )
            }

        "历史存根" ->
            if (!billService.isStaff()) {
                // Only non-staff users may open the stub history. It is opened for the current
                // bill id in view mode.
                navigateToChild(
                    billService,
                    navigatingToChild,
                    routeBillId,
                    tempRouteBillId,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/records/records",
                    mapOf("type" to "查看", "billId" to id)
                )
            } else {
                Uni.showModal(content = "您暂无权限查看记账存根")
            }

        "出入库申请" ->
            navigateWithBase(
                billService,
                tempRouteBillId,
                routeBillId,
                routeIsAssess,
                routeParams,
                navigatingToChild,
                isModifyBill,
                topMenuScrollState,
                currentTabIndex,
                topMenus,
                carSystemTagCarSystem,
                carSystemTagTip,
                carSystemTagClosed,
                topMenuData,
                basicScrollIndex,
                basicScrollOffset,
                basicShowMore,
                costScrollIndex,
                costScrollOffset,
                saleScrollIndex,
                saleScrollOffset,
                latestOnNavigate,
                "pages/book/car/churu/churu"
            )

        "车辆账单" ->
            if (billService.isStaff()) {
                // Staff are blocked from car bills. The check has the opposite polarity to the one
                // on the stub history entry.
                Uni.showModal(content = "您暂无权限查看车辆账单")
            } else {
                // The export runs on the IO dispatcher between showLoading and hideLoading. The
                // loading indicator is hidden before either the failure toast or the navigation.
                scope.launch {
                    Uni.showLoading("加载中...")
                    val payload = withContext(Dispatchers.IO) { billService.exportCarData() }
                    Uni.hideLoading()
                    // A null export result counts as failure. The page is not opened.
                    if (payload == null) {
                        Uni.showFailToast("获取失败")
                    } else {
                        // The export payload is passed as the page's route parameters as-is.
                        navigateToChild(
                            billService,
                            navigatingToChild,
                            routeBillId,
                            tempRouteBillId,
                            isModifyBill,
                            topMenuScrollState,
                            currentTabIndex,
                            topMenus,
                            carSystemTagCarSystem,
                            carSystemTagTip,
                            carSystemTagClosed,
                            topMenuData,
                            basicScrollIndex,
                            basicScrollOffset,
                            basicShowMore,
                            costScrollIndex,
                            costScrollOffset,
                            saleScrollIndex,
                            saleScrollOffset,
                            latestOnNavigate,
                            "pages/book/car/export-car/export-car",
                            payload
                        )
                    }
                }
            }

        "功能排序" ->
            if (!ensureOverviewAuthForSort(billService)) return
            else {
                // The timestamp suffix gives each opening of the sort page its own event name.
                // Because of that, a listener left from an earlier opening never receives this
                // page's result.
                val eventName = "car_create_menu_sort_cb_${System.currentTimeMillis()}"
                // This is declared as null before EventUtil.on so the handler can capture it and
                // remove itself. It becomes the handle returned by on().
                var eventKey: String? = null
                // The items are resolved once and sent under both "list" and "menuList". Both keys
                // carry the same list.
                val sortItems = resolveCreateMenuSortItems(billService)
                // This is a one-shot listener. It removes itself after its first call, whatever
                // the result. Arguments are normalised to a list of non-blank strings: null gives
                // an empty list, and a List or Array keeps its non-null items as strings. Any
                // other value becomes a single string. For example, listOf("a", null, " ") gives
                // ["a"].
                eventKey = EventUtil.on(eventName) { arguments ->
                    val orderIds = if (arguments == null) emptyList<String>() else when (arguments) {
                        is List<*> -> arguments.mapNotNull { it?.toString() }
                        is Array<*> -> arguments.mapNotNull { it?.toString() }
                        else -> listOf(arguments.toString())
                    }.filter { it.isNotBlank() }
                    // An empty order, such as a cancel or blank input, leaves the bill and the
                    // screen untouched. The listener is still removed below.
                    if (orderIds.isNotEmpty()) {
                        // The bill is refreshed first so the backup that follows holds the
                        // refreshed state. Only then is the screen re-rendered from it.
                        billService.refreshBillByModify()
                        billService.backupBill()
                        refreshRender(billService, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
                    }
                    // This runs on every call, not only for a non-empty order. That way a
                    // cancelled sort does not leave a listener behind.
                    eventKey?.let { EventUtil.off(eventName, it) }
                }
                // The sort page receives the event name, not the handle, so it can emit the result
                // to the listener registered above.
                navigateToChild(
                    billService,
                    navigatingToChild,
                    routeBillId,
                    tempRouteBillId,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/common/custom/sort",
                    mapOf(
                        "list" to sortItems,
                        "menuList" to sortItems,
                        "bookId" to bookId,
                        "title" to "功能排序",
                        "event" to eventName
                    )
                )
            }

        "删除车辆" ->
            onDeleteBillClick(
                billService,
                scope,
                stockActionBusy,
                navigatingToChild,
                latestOnDone
            )

        "员工权限" ->
            if (canOpenAuthorityPage(bookRole, book)) {
                // An unsaved bill (id <= 0) opens the authority page in "设置" mode. A saved bill
                // opens it in "修改" mode.
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
                    isModifyBill,
                    topMenuScrollState,
                    currentTabIndex,
                    topMenus,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    basicScrollIndex,
                    basicScrollOffset,
                    basicShowMore,
                    costScrollIndex,
                    costScrollOffset,
                    saleScrollIndex,
                    saleScrollOffset,
                    latestOnNavigate,
                    "pages/book/car/authority/authority",
                    mapOf("type" to if (id <= 0) "设置" else "修改")
                )
            }

        "临时合车" ->
            if (!billService.canViewHeche()) {
                Uni.showModal(content = "您暂无权限查看临时合车")
            } else {
                // Navigation happens inside the coroutine, so the heche page opens only after the
                // reload has finished.
                scope.launch {
                    // Reload a saved bill first so the page gets the latest heche list
                    if (b.billId > 0) {
                        // Only a saved bill (billId > 0) is reloaded, on the IO dispatcher. An
                        // unsaved bill goes to the page with its in-memory heche list.
                        withContext(Dispatchers.IO) { billService.loadBill(b.billId) }
                        // This re-registers the service and re-renders after the reload, back on
                        // the launching context, so the screen matches the reloaded bill before
                        // navigating.
                        registerBillService(billService, tempRouteBillId, routeBillId)
                        refreshRender(billService, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
                    }
                    // The bill is read again here instead of using b. b was captured before the
                    // reload and could hold the old heche list.
                    val latestBill = billService.bill
                    // The book is also looked up again after the suspend point. Both are then
                    // passed to the page as they stand after the reload.
                    val latestBook = bookService.getBook(currentBookId(routeParams))
                    // In this branch eventKey is the event name sent to the page as callbackId.
                    // eventKeyName is the handle returned by on(). EventUtil.off needs both.
                    val eventKey = "car_create_heche_cb_${System.currentTimeMillis()}"
                    var eventKeyName: String? = null
                    // The listener removes itself before applying the change. This makes it
                    // one-shot even when applyHecheListChanged fails.
                    eventKeyName = EventUtil.on(eventKey) { arguments ->
                        eventKeyName?.let { EventUtil.off(eventKey, it) }
                        applyHecheListChanged(
                            billService,
                            tempRouteBillId,
                            routeBillId,
                            carSystemTagCarSystem,
                            carSystemTagTip,
                            carSystemTagClosed,
                            topMenuData,
                            renderVersion,
                            arguments
                        )
                    }
                    navigateWithBase(
                        billService,
                        tempRouteBillId,
                        routeBillId,
                        routeIsAssess,
                        routeParams,
                        navigatingToChild,
                        isModifyBill,
                        topMenuScrollState,
                        currentTabIndex,
                        topMenus,
                        carSystemTagCarSystem,
                        carSystemTagTip,
                        carSystemTagClosed,
                        topMenuData,
                        basicScrollIndex,
                        basicScrollOffset,
                        basicShowMore,
                        costScrollIndex,
                        costScrollOffset,
                        saleScrollIndex,
                        saleScrollOffset,
                        latestOnNavigate,
                        "pages/book/car/heche/heche/heche",
                        mapOf(
                            "hecheList" to latestBill.hecheList,
                            "carSystem" to latestBill.carSystem,
                            "callbackId" to eventKey,
                            "modifyHeche" to billService.canModifyHeche(),
                            "canModifyInfo" to billService.canModifyInfo()
                        )
                    )
                }
            }

        else ->
            Uni.showToast("该功能页面暂未接入")
    }
}
