package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

/**
 * 注册创建页的事件监听与生命周期观察者，销毁时全部注销。
 */
private fun DisposableEffectScope.registerCreateEvents(
    eventName: String,
    owner: LifecycleOwner,
    service: BillService,
    scope: CoroutineScope,
    billId: Long,
    billIdState: MutableLongState,
    detailLoadedState: MutableState<Boolean>,
    errorMessageState: MutableState<String>,
    forceFlag: Boolean,
    positionMap: MutableMap<String, Int>,
    modifyState: MutableState<Boolean>,
    pageDataState: MutableState<Any?>,
    loadingState: MutableState<Boolean>,
    bannerState: State<BannerType>,
    titleState: MutableState<String>,
    subtitleState: MutableState<String>,
    showMenusState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    tabState: MutableIntState,
    mainBillId: Long,
    pageState1: MutableIntState,
    pageState2: MutableIntState,
    pageState3: MutableIntState,
    pageState4: MutableState<Boolean>,
    pageState5: MutableIntState,
    pageState6: MutableIntState,
    pageState7: MutableIntState,
    pageState8: MutableIntState,
    pageState9: MutableIntState,
    lifecycleActiveState: State<Boolean>,
    pendingRefreshState: MutableState<Boolean>,
    scrollState: ScrollState,
    stateData: MutableState<Int>,
    stateBanner: State<BannerType>
): DisposableEffectResult {
    // Unsaved bills (id 0 or below) ignore every refreshBill event, and so does any event whose
    // bill id differs from the one the service currently holds.
    val refreshBillEvent = EventUtil.on("refreshBill") {
        // 主动接受车辆详情数据，但需要校验事件对应的单据 ID，避免其他单据的刷新事件写入当前页面。
        val currentBillId = service.bill.billId
        val eventBillId = it.parseCreateEventBillId()
        if (currentBillId > 0L && eventBillId == currentBillId) {
            // A missing or unreadable "force" entry counts as false. It is passed alongside
            // forceFlag, which was captured when the effect was registered.
            val forceRefresh = it.asCreateEventMap()["force"].asCreateBoolean(false)
            refreshBillFromServer(
                service,
                scope,
                billId,
                billIdState,
                detailLoadedState,
                errorMessageState,
                forceFlag,
                positionMap,
                modifyState,
                pageDataState,
                loadingState,
                bannerState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                forceRefresh
            )
        }
    }
    val localProfitEvent = EventUtil.on("car-profit.local-updated") {
        // 利润页本地更新后只刷新本地状态。
        val currentBillId = service.bill.billId
        val eventBillId = it.parseCreateEventBillId()
        // Unlike refreshBill, an event bill id of 0 is also accepted. It is still applied only
        // while the current bill has a positive id.
        if (currentBillId > 0L && (eventBillId == 0L || eventBillId == currentBillId)) {
            service.applyLocalProfitUpdated(it.asCreateEventMap())
            registerBillService(service, billId, billIdState)
            refreshRender(service, titleState, subtitleState, showMenusState, menusState, tabState)
        }
    }
    val customerEvent = EventUtil.on("car-create.customer") {
        val customer = it.asCreateEventMap()["customer"].asCreateEventMap()
        // An empty or missing customer payload changes nothing, and the cache is not marked.
        if (customer.isNotEmpty()) {
            // The second argument is true only while the bill has not been given a positive id
            // yet.
            service.applySaleInfoFromPagePayload(
                mapOf("customer" to customer),
                service.bill.billId <= 0L
            )
            // The bill is re-registered after the payload is applied, so the registration reflects
            // the updated bill. The redraw comes last.
            registerBillService(service, billId, billIdState)
            CreatePageStateCache.markLocalChildUpdated()
            refreshRender(service, titleState, subtitleState, showMenusState, menusState, tabState)
        }
    }
    val wholesaleStatusEvent = EventUtil.on("car-create.wholesaleStatus") {
        // This handler checks no bill id, so it applies to whichever bill the service holds when
        // the event fires.
        service.enableWholesaleRequiredHints()
        // 只标记本地状态更新并刷新当前页，不整单重拉。
        CreatePageStateCache.markLocalChildUpdated()
        registerBillService(service, billId, billIdState)
        refreshRender(service, titleState, subtitleState, showMenusState, menusState, tabState)
    }
    val detectionReportEvent = EventUtil.on("car-create.updateDetectionReport") {
        handleDetectionReportUpdated(
            service,
            scope,
            billId,
            billIdState,
            detailLoadedState,
            errorMessageState,
            forceFlag,
            positionMap,
            modifyState,
            pageDataState,
            loadingState,
            bannerState,
            titleState,
            subtitleState,
            showMenusState,
            menusState,
            tabState,
            it
        )
    }
    val priceEvent = EventUtil.on(eventName) {
        val map = it.asCreateEventMap()
        // An empty payload returns before the modify flag or the cache is touched.
        if (map.isEmpty()) return@on
        // 价格页回传的数据写回单据，并同步修改标记
        service.applyPriceDataFromPage(map)
        // This must run after applyPriceDataFromPage; read earlier, it would report the state
        // before the price change.
        modifyState.value = service.isModifyBill()
        CreatePageStateCache.markLocalChildUpdated()
        registerBillService(service, billId, billIdState)
        refreshRender(service, titleState, subtitleState, showMenusState, menusState, tabState)
    }
    val mainGoHomeEvent = EventUtil.on("mainGoHomeRefresh") {
        // 回到首页时重置页面位置，并释放当前单据的页面状态缓存
        val currentBillId = service.bill.billId.takeIf { id -> id > 0L } ?: billIdState.longValue
        resetPagePosition(
            positionMap,
            service,
            mainBillId,
            pageState1,
            pageState2,
            pageState3,
            pageState4,
            pageState5,
            pageState6,
            pageState7,
            pageState8,
            pageState9
        )
        // Loading is cleared here so the page is not left showing a spinner after the go-home
        // reset.
        loadingState.value = false
        // The bill id is read before resetPagePosition runs, so the reset cannot change which
        // cache entry is released.
        releaseCarCreatePageState(currentBillId)
    }
    // 检测报告各字段的编辑事件，保留事件名以便销毁时注销
    val detectionReportEditListeners = listOf(
        "car-create.updateCarStar" to EventUtil.on("car-create.updateCarStar") {
            // carStar and servCosts go through the Int variant. The other fields use the general
            // variant, and owner price remarks have a dedicated handler.
            applyDetectionReportIntFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "carStar",
                { service.bill.carStar },
                { value -> service.bill.carStar = value }
            )
        },
        "car-create.updateEstPrice" to EventUtil.on("car-create.updateEstPrice") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "estPrice",
                { service.bill.estPrice },
                { value -> service.bill.estPrice = value }
            )
        },
        "car-create.updateServCosts" to EventUtil.on("car-create.updateServCosts") {
            applyDetectionReportIntFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "servCosts",
                { service.bill.servCosts },
                { value -> service.bill.servCosts = value }
            )
        },
        "car-create.updateAssessPrice" to EventUtil.on("car-create.updateAssessPrice") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "assessPrice",
                { service.bill.assessPrice },
                { value -> service.bill.assessPrice = value }
            )
        },
        "car-create.updateOwnerPrice" to EventUtil.on("car-create.updateOwnerPrice") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "ownerPrice",
                { service.bill.ownerPrice },
                { value -> service.bill.ownerPrice = value }
            )
        },
        "car-create.updateConditionRemarks" to EventUtil.on("car-create.updateConditionRemarks") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "conditionRemarks",
                { service.bill.conditionRemarks },
                { value -> service.bill.conditionRemarks = value }
            )
        },
        "car-create.updateEstPriceRemarks" to EventUtil.on("car-create.updateEstPriceRemarks") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "estPriceRemarks",
                { service.bill.estPriceRemarks },
                { value -> service.bill.estPriceRemarks = value }
            )
        },
        "car-create.updateServCostsRemarks" to EventUtil.on("car-create.updateServCostsRemarks") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "servCostsRemarks",
                { service.bill.servCostsRemarks },
                { value -> service.bill.servCostsRemarks = value }
            )
        },
        "car-create.updateAssessPriceRemarks" to EventUtil.on("car-create.updateAssessPriceRemarks") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "assessPriceRemarks",
                { service.bill.assessPriceRemarks },
                { value -> service.bill.assessPriceRemarks = value }
            )
        },
        "car-create.updateOwnerPriceRemarks" to EventUtil.on("car-create.updateOwnerPriceRemarks") {
            // Unlike the other fields, this one does not pass a getter and setter pair.
            handleOwnerPriceRemarksUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it
            )
        }
    )
    // The observer reuses the same state holders as the event handlers, so lifecycle callbacks and
    // events write to one shared set of page state.
    val observer = LifecycleEventObserver { source, event ->
        handleLifecycleEvent(
            scope,
            lifecycleActiveState,
            loadingState,
            pendingRefreshState,
            service,
            pageState4,
            billIdState,
            billId,
            modifyState,
            scrollState,
            pageState1,
            stateData,
            titleState,
            subtitleState,
            showMenusState,
            menusState,
            pageState2,
            pageState3,
            pageState5,
            pageState6,
            pageState7,
            pageState8,
            stateBanner,
            mainBillId,
            tabState,
            detailLoadedState,
            errorMessageState,
            forceFlag,
            positionMap,
            pageDataState,
            bannerState,
            source,
            event
        )
    }
    // The observer is added after all listeners exist. When added, a lifecycle observer is
    // immediately sent the events up to the owner's current state, so handleLifecycleEvent can run
    // right here.
    owner.lifecycle.addObserver(observer)
    // Every EventUtil.on above needs a matching off with the same name and handle here. A listener
    // left out would keep writing to this page's state after disposal.
    return onDispose {
        // 注销全部事件监听，并移除生命周期观察者
        EventUtil.off("refreshBill", refreshBillEvent)
        EventUtil.off("car-profit.local-updated", localProfitEvent)
        EventUtil.off("car-create.customer", customerEvent)
        EventUtil.off("car-create.wholesaleStatus", wholesaleStatusEvent)
        EventUtil.off("car-create.updateDetectionReport", detectionReportEvent)
        // The caller-supplied eventName must be the same value used in on. Since it is a
        // parameter, the effect must be re-keyed when it changes.
        EventUtil.off(eventName, priceEvent)
        EventUtil.off("mainGoHomeRefresh", mainGoHomeEvent)
        // The list keeps each name paired with its handle, so the field listeners are removed with
        // exactly the name they were registered under.
        detectionReportEditListeners.forEach { (name, id) -> EventUtil.off(name, id) }
        owner.lifecycle.removeObserver(observer)
    }
}
