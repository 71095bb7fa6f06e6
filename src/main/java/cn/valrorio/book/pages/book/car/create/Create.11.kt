package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun calculatorRouteParams(detail: BillDetail, index: Int): Map<String, Any?> {
    return mapOf(
        "index" to index,
        "price" to "",
        "calculatorEntryId" to "bill_${detail.billId}_${index}_${System.currentTimeMillis()}",
        "car" to mapOf(
            "carSystem" to detail.carSystem,
            "carMotor" to detail.carMotor,
            "carGearbox" to detail.carGearbox,
            "carBrandId" to detail.carBrandId,
            "carSeriesId" to detail.carSeriesId,
            "carId" to detail.carId,
            "carPrice" to "",
            "zuowei" to "",
            "carType" to detail.carType.ifBlank { "私家车" }
        )
    )
}

private fun isCreateBillMenuAllowed(
    billId: Long,
    isStock: Boolean,
    detail: BillDetail,
    service: BillService,
    itemName: String
): Boolean {
    // A saved bill (billId > 0) allows every item. Only an unsaved bill is limited to the set
    // built below. The set is used only for membership, so insertion order has no effect.
    if (billId > 0) return true
    val allowed = linkedSetOf<String>()
    if (!isStock && detail.exitStatus != 1) {
        allowed += "改成已售"
    }
    allowed += if (isStock) "发送到库存" else "发送车辆"
    allowed += "公共便签"
    if (!isStock) allowed += "临时合车"
    // Maintenance, insurance, battery and mileage items appear only for non-stock bills when the
    // service allows maintenance viewing. When configContext or its flag is absent, batteryReport
    // and breakrules default to true.
    if (service.canViewMaintenance() && !isStock) {
        allowed += "维保记录"
        allowed += "出险记录"
        val maintenanceConfig = asCreateMap(service.routeParamsWithTarget()["configContext"])
        val batteryReport = asCreateBoolean(maintenanceConfig?.get("batteryReport"), true)
        if (CreateMenuRouteParams.isNewEnergyCar(detail) && batteryReport) {
            allowed += "电池报告"
        }
        allowed += "里程记录"
    }
    allowed += "个人便签"
    val configContext = asCreateMap(service.routeParamsWithTarget()["configContext"])
    val breakrules = asCreateBoolean(configContext?.get("breakrules"), true)
    if (breakrules) {
        allowed += "违章查询"
    }
    allowed += "车险计算"
    allowed += "车贷计算"
    allowed += "计算器"
    return itemName in allowed
}

private fun navigateWithBase(
    service: BillService,
    billId: Long,
    billIdState: MutableLongState,
    isStock: Boolean,
    baseParams: Map<String, Any?>,
    showDialog: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    scrollState: ScrollState,
    selectedTab: MutableIntState,
    showLoading: MutableState<Boolean>,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    showConfirm: MutableState<Boolean>,
    menuItems: MutableState<List<List<BillMenuItem>>>,
    stepIndex: MutableIntState,
    pageIndex: MutableIntState,
    showEditor: MutableState<Boolean>,
    indexA: MutableIntState,
    indexB: MutableIntState,
    indexC: MutableIntState,
    indexD: MutableIntState,
    callbackRegistry: State<(String, Map<String, Any?>) -> Unit>,
    routeName: String,
    extraParams: Map<String, Any?> = emptyMap()
) {
    navigateToChild(
        service = service,
        showDialog = showDialog,
        billIdState = billIdState,
        billId = billId,
        showMenu = showMenu,
        scrollState = scrollState,
        selectedTab = selectedTab,
        showLoading = showLoading,
        title = title,
        subtitle = subtitle,
        showConfirm = showConfirm,
        menuItems = menuItems,
        stepIndex = stepIndex,
        pageIndex = pageIndex,
        showEditor = showEditor,
        indexA = indexA,
        indexB = indexB,
        indexC = indexC,
        indexD = indexD,
        callbackRegistry = callbackRegistry,
        routeName = routeName,
        params = currentBaseParams(service, billId, billIdState, isStock, baseParams) + extraParams
    )
}

// One-shot listener: passes on the value of the first key found in the event or its data,
// refreshes the page and then unregisters itself.
private fun registerRecordCallback(
    service: BillService,
    billId: Long,
    billIdState: MutableLongState,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    showFlag: MutableState<Boolean>,
    menuItems: MutableState<List<List<BillMenuItem>>>,
    selectedTab: MutableIntState,
    prefix: String,
    keys: List<String>,
    onResult: (String) -> Unit
): String {
    val callbackKey = "${prefix}_${System.currentTimeMillis()}"
    var callbackId = ""
    // callbackId is assigned after EventUtil.on returns. The listener reads it only when an event
    // fires, so off() receives the real id as long as the event is not delivered during
    // registration.
    callbackId = EventUtil.on(callbackKey, { message: Any? ->
        val event = asCreateEventMap(message)
        val data = asCreateEventMap(event["data"])
        // Keys are tried in list order, and a key on the event itself wins over the same key
        // inside data. If no key matches, the whole message is turned into a string instead.
        val value = keys.firstNotNullOfOrNull { key ->
            when {
                event.containsKey(key) -> event[key]
                data.containsKey(key) -> data[key]
                else -> null
            }
        }
        onResult(asCreateString(value, asCreateString(message)))
        CreatePageStateCache.markLocalChildUpdated()
        registerBillService(service, billId, billIdState)
        refreshRender(service, title, subtitle, showFlag, menuItems, selectedTab)
        EventUtil.off(callbackKey, callbackId)
    })
    return callbackKey
}

private fun registerNotepadCallback(
    service: BillService,
    showFlag: MutableState<Boolean>,
    billId: Long,
    billIdState: MutableLongState,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    showNotes: MutableState<Boolean>,
    menuItems: MutableState<List<List<BillMenuItem>>>,
    selectedTab: MutableIntState,
    isPersonal: Boolean
): String {
    val callbackKey = if (isPersonal) {
        "car_create_personal_notepad_cb_${System.currentTimeMillis()}"
    } else {
        "car_create_notepad_cb_${System.currentTimeMillis()}"
    }
    var callbackId = ""
    callbackId = EventUtil.on(callbackKey, { message: Any? ->
        val event = asCreateEventMap(message)
        // A close action only unregisters the listener. The notes and the modified flag stay
        // untouched.
        if (asCreateString(event["action"]) == "close") {
            EventUtil.off(callbackKey, callbackId)
        } else {
            val data = asCreateEventMap(event["data"])
            val notepad = asCreateNotepad(
                when {
                    event.containsKey("notepad") -> event["notepad"]
                    data.containsKey("notepad") -> data["notepad"]
                    else -> message
                }
            )
            if (isPersonal) {
                service.bill.personalNotepad = notepad
            } else {
                service.bill.notepad = notepad
            }
            // Only an unsaved bill is marked modified here.
            if (service.bill.billId <= 0L) {
                service.markModified()
                updateModifiedFlag(showFlag, true)
            }
            CreatePageStateCache.markLocalChildUpdated()
            registerBillService(service, billId, billIdState)
            refreshRender(service, title, subtitle, showNotes, menuItems, selectedTab)
            EventUtil.off(callbackKey, callbackId)
        }
    })
    return callbackKey
}

private fun canOpenAuthorityPage(role: String, book: Book?): Boolean {
    // With a null book only the administrator role passes. carAuthority goes through
    // asCreateBoolean, while carProfit must be exactly true.
    val allowed = role == "管理员" || (role == "合伙人" && asCreateBoolean(book?.carAuthority, false))
    if (!allowed) {
        Uni.showModal(content = "您暂无权限设置员工权限，请联系账本管理员开通权限", showCancel = false)
    }
    return allowed
}

private fun canOpenProfitPage(role: String, book: Book?): Boolean {
    val allowed = role == "管理员" || (role == "合伙人" && book?.carProfit == true)
    if (!allowed) {
        Uni.showModal(content = "您暂无权限设置利润，请联系账本管理员开通权限", showCancel = false)
    }
    return allowed
}

private fun canOpenAlarmPage(role: String, book: Book?): Boolean {
    // Unlike the other checks, managerRole or carAlarm grants access whatever the role is.
    val allowed = role == "管理员" || book?.managerRole == true || book?.carAlarm == true
    if (!allowed) {
        Uni.showModal(content = "您暂无权限设置车辆提醒，请联系账本管理员开通权限", showCancel = false)
    }
    return allowed
}

internal fun openBillMenuResultHandler(
    callbackId: () -> String?,
    callbackKey: String,
    service: BillService,
    showFlag: MutableState<Boolean>,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    showNotes: MutableState<Boolean>,
    selectedTab: MutableIntState,
    event: Any?
) {
    // The listener is removed before the coroutine starts, so a second event cannot open the menu
    // again. Main.immediate runs the block at once when already on the main thread.
    callbackId()?.let { EventUtil.off(callbackKey, it) }
    CoroutineScope(Dispatchers.Main.immediate).launch {
        openBillMenuCoroutine(
            service, event, showFlag, title, subtitle, showNotes, selectedTab
        )
    }
}

/**
 * Tab priority is toSale, then toCost, then shenpi. For example toSale=false, toCost=false,
 * shenpi=true gives 2, and toSale=true gives 3 whatever the other flags say. With no flags set the
 * result is 1.
 */
private fun resolveInitialEditTabIndex(map: Map<String, Any?>): Int {
    val daishou = asCreateBoolean(map["toSale"], false)
    val shenpi = asCreateBoolean(map["shenpi"], false)
    val acquisitionIndex = if (shenpi) if (daishou) 3 else 2 else 1
    val initialTabIndex = if (asCreateBoolean(map["toCost"], false)) 2 else acquisitionIndex
    return if (daishou) 3 else initialTabIndex
}
