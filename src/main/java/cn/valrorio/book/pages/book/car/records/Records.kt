/*
 * Shows the change history of one vehicle bill as a scrollable list of record rows. Every entry
 * composable forwards to BookCarRecordsRecordsPage. That page turns the route params into a
 * RecordsRouteState, reports a page visit and calls loadBillRecord. loadBillRecord posts to the
 * bill record endpoint, stores the bill, flattens its per-field lists into groups of
 * BillRecordItem through buildRecordListFromBill, and then calls loadItems, which appends cost and
 * sale groups from a second endpoint. Server values may arrive as maps, JSONObject or JSONArray
 * instances, JSON text, or numbers written as strings, and the asRecord helpers normalise them
 * before any parsing. The groups and the tip text live in MutableState objects that the layout
 * reads, so every write redraws the screen, and the tip text also tells the retry link whether a
 * load is running.
 */
package cn.valrorio.book.pages.book.car.records

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch
import kotlinx.coroutines.NonCancellable
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextDecoration
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each logged message also carries its own "[BookCarRecords]" prefix in the text.
 */
private val logger = Logger("BookCarRecords")

private const val API_GET_BILL_RECORD = "bill/get/record"    // 获取车辆历史变更存根基础记录
private const val API_GET_ITEMS_RECORD = "bill/get/items/record/v2"
/**
 * RecordsLoadingTip picks its plain, non-link style only when the tip equals this exact loading
 * text, so the wording must match wherever the tip is set to it.
 */
private const val RECORD_LOADING_TEXT = "正在加载历史存根..."
private const val RECORD_LOAD_FAIL_TEXT = "加载历史存根失败，请重试！"
/**
 * These three item names are the labels RecordsContentArea switches on; a row with any other name
 * gets the plain text and thumbnail rendering.
 */
private const val RECORD_TYPE_CAR_STAR = "车况标注"
private const val RECORD_TYPE_CUSTOMER_STAR = "客户级别"
private const val RECORD_TYPE_PROFIT_SETTING = "利润设置"
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"


/**
 * 历史存根页面入口，转发到共享的存根页面。
 */
@Composable
fun Records(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // No modifier is passed, so the page gets its default Modifier through this entry and the two
    // below.
    BookCarRecordsRecordsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** 历史存根兼容入口。 */
@Composable
fun RecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarRecordsRecordsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/** 历史存根兼容入口。 */
@Composable
fun BookCarRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarRecordsRecordsPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * Turning off Android's extra font padding lets the two stacked header lines fit inside the 40dp
 * header row.
 */
private val RecordsCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Keys are tried in this order by parseRecordField, and the first one that yields non-empty text
 * becomes the row's person, so earlier keys win. For example, a row with an empty "person" and
 * "operator" set to "A" shows "A".
 */
private val recordPersonFieldKeys = listOf(
    "person", "updatePerson", "uptPerson", "uptName", "operator",
    "modifier", "bookPerson", "createUser", "createPerson", "creator",
    "personName", "updatePersonName", "updateUserName", "createName",
    "operatorName", "modifierName", "staffName", "memberName",
    "personInfo", "operatorInfo", "modifierInfo",
)

/**
 * Same first-non-empty rule as the person keys, used for the row's time text.
 */
private val recordTimeFieldKeys = listOf(
    "updateTime", "bookTime", "modifyTime", "createTime",
    "updateAt", "updatedAt", "createdAt", "time", "date", "day",
    "uptTime", "uptDate", "upt", "updateDate", "modifyDate",
)

/**
 * Each key is read from the bill and, when it holds a non-empty list or object, becomes one group.
 * The order of this list is the order the groups appear on screen, and keys that are missing or
 * empty add nothing.
 */
private val baseRecordGroupKeys = listOf(
    "saleStatusList", "getCarMasterList", "getCarDateList", "licenseAttributionList", "carLocationList",
    "carVINList", "engineNumberList", "carSystemList", "huandianList", "firstLicenceDateList",
    "vehicleMileageList", "carColorList", "annualInspectionList", "compulsoryInsuranceList", "commercialInsuranceList",
    "environmentalStandardList", "usePropertyList", "zuoweishuList", "transferTimesList", "keysCountList",
    "departureDateList", "kaipiaoList", "procedureMatList", "specialCarList", "registransferTimesList",
    "pledgeTimesList", "tonnageLevelList", "scrapDateList", "motorBrandList", "energyTypeList", "displacementList",
    "horsepowerList", "truckActuatorList", "truckTypeList", "truckGearboxList", "truckLList", "truckWList",
    "truckHList", "rearAxleList", "tractionWeightList", "truckSeatingList", "attachedCompanyList", "selfWeightList",
    "ratedWeightList", "loadWeightList", "containerLengthList", "containerTypeList", "trailerTypeList",
    "suspendTypeList", "axlesNumberList", "truckMeasureList", "reductionGearsList", "agitatorTankList",
    "carLabelList", "carStatusList", "carStatusPersonList", "salePeriodList", "carportList", "carportNumberList",
    "carNumList", "licenseNumberList", "depositLabelList", "depositPersonList", "externalBiddingPriceList",
    "hallPriceList", "floorPriceList", "storeRemarksList", "showStaffMaintainList", "showCustomerMaintainList",
    "showStaffMaintain2List", "showCustomerMaintain2List", "showStaffMileagerecordList", "showCustomerMileagerecordList",
    "showStaffBatteryList", "showCustomerBatteryList", "colleaguePriceList", "colleagueRemarksList",
    "wholesalePriceList", "wholesaleDateList", "wholesaleRemarksList", "carStarList", "conditionRemarksList",
    "exitList", "assessList", "exitPersonList", "exitDateList", "assessPersonList", "assessDateList", "estPriceList",
    "estPriceRemarksList", "servCostsList", "servCostsRemarksList", "assessPriceList", "assessPriceRemarksList",
    "ownerPriceList", "ownerPriceRemarksList", "getCarChannelList", "carOwnerInfoList", "salePersonList",
    "saleDateList", "saleTypeList", "customerSourceList", "customerStarList", "carBuyerInfoList",
    "profitList", "carRemarksList", "staffSaleMoneyList", "staffRemarksList", "billAuthorityList",
    "profitSettingList", "hecheList2",
)

// Bill record history screen: keeps the route state and the loading values, starts the
// loading effect and the disposal hook, and lays out the navigation bar, the header and
// either the loading tip or the record list.
@Composable
fun BookCarRecordsRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Effects and click lambdas created earlier read these State holders, so they always call the
    // newest callbacks the caller passed in.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val scope = rememberCoroutineScope()
    // Keying on params means new params rebuild the route state and reset the bill, loaded id,
    // list and tip below; pageVisitId has no key and survives such a change.
    val routeState = remember(params) { params.toRecordsRouteState() }
    val pageVisitId = remember { mutableIntStateOf(0) }
    val billData = remember(params) { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val billLoadedId = remember(params) { mutableStateOf(0L) }
    val recordList = remember(params) { mutableStateOf<List<List<BillRecordItem>>>(emptyList()) }
    // Starting with the loading text makes the first frame show the plain tip rather than the
    // retry link.
    val recordTip = remember(params) { mutableStateOf("正在加载历史存根...") }

    // The effect is keyed on billId only, so it runs again when the id changes and not when other
    // params change.
    LaunchedEffect(routeState.billId) {
        // A missing or unparseable billId becomes 0 through asRecordLong, so it lands here, shows
        // a toast and leaves the page.
        if (routeState.billId <= 0L) {
            Uni.showFailToast("页面参数错误")
            latestOnBack.value.invoke()
            return@LaunchedEffect
        }
        // Page visit id 14 is reported to the system service; falls back to 0 on failure.
        val visitId = runCatching {
            getSystemService().visitPage(14)
        }.getOrDefault(0)
        // Stored so disposal can report the leave; if visitPage failed the id stays 0 and the
        // leave call is skipped.
        pageVisitId.intValue = visitId
        // The composition scope is passed in, so the load coroutines are cancelled when the page
        // leaves composition.
        loadBillRecord(routeState, scope, recordTip, billData, billLoadedId, recordList)
    }

    DisposableEffect(Unit) {
        onDispose {
            val visitId = pageVisitId.intValue
            if (visitId > 0) {
                // The leave call is launched outside the composition scope's cancellation and any
                // failure is swallowed, so leaving the page never throws from disposal.
                scope.launch(NonCancellable) {
                    runCatching { getSystemService().leavePage(visitId) }
                }
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The right button appears only for the type "修改"; the default type "查看" from
        // toRecordsRouteState shows none.
        NavBar(
            title = "历史存根",
            onBackClick = { latestOnBack.value.invoke() },
            rightButton = if (routeState.type == "修改") {
                { recordViewButton(routeState, billData, billLoadedId, latestOnNavigate) }
            } else null
        )
        RecordsTopHeader()
        // The list is empty while loading, after a failure and when the bill has no records, and
        // each of those cases shows the tip.
        if (recordList.value.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(id = R.color.color_F0F0F0)),
                contentAlignment = Alignment.TopCenter
            ) {
                // Tapping the tip runs the same load as the effect, so the retry reuses the
                // route's billId.
                RecordsLoadingTip(
                    recordTip = recordTip.value,
                    onTap = {
                        loadBillRecord(routeState, scope, recordTip, billData, billLoadedId, recordList)
                    }
                )
            }
            // Returning from the Column lambda skips the LazyColumn, so the tip and the list never
            // show together.
            return@Column
        }
        // weight(1f) gives the list all height left below the nav bar and the header.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.color_F0F0F0))
        ) {
            // The builder reads recordList.value, so replacing the list, or appending to it in
            // loadItems, rebuilds the items.
            billRecordItems(recordList, latestOnNavigate)
        }
    }
}

/**
 * These accessors only read or write state.value; the loaders use them so every state write goes
 * through one spot.
 */
fun getIntStateValue(state: MutableIntState): Int = state.intValue
private fun getBillData(state: MutableState<Map<String, Any?>>): Map<String, Any?> = state.value
private fun getBillLoadedId(state: MutableState<Long>): Long = state.value
private fun setBillLoadedId(state: MutableState<Long>, value: Long) {
    state.value = value
}
private fun getRecordList(state: MutableState<List<List<BillRecordItem>>>): List<List<BillRecordItem>> = state.value
private fun getRecordTip(state: MutableState<String>): String = state.value
private fun setRecordList(state: MutableState<List<List<BillRecordItem>>>, value: List<List<BillRecordItem>>) {
    state.value = value
}
private fun setRecordTip(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setBillData(state: MutableState<Map<String, Any?>>, value: Map<String, Any?>) {
    state.value = value
}
// Prefers the id from the loaded bill, then the last loaded id, then the route's id.
private fun currentBillId(
    state: RecordsRouteState,
    billDataState: MutableState<Map<String, Any?>>,
    billLoadedIdState: MutableState<Long>,
): Long {
    // Example: the loaded bill has "billId" "0" (parsed as 0), the loaded id is 0 and the route id
    // is 123, so 123 is returned.
    return getBillData(billDataState)["billId"].asRecordLong().takeIf { it > 0L } ?: getBillLoadedId(billLoadedIdState).takeIf { it > 0L } ?: state.billId
}
fun openPreview(state: State<(String, Map<String, Any?>) -> Unit>, currentIndex: Int, urls: List<String>) {
    // An index outside the list, such as 3 for three urls, opens nothing.
    if (currentIndex < 0 || currentIndex >= urls.size) return
    // An empty callbackId and both delete flags set to false open the preview as view-only.
    state.value(
        "pages/common/image_preview/image_preview",
        mapOf(
            "data" to mapOf(
                "urls" to urls,
                "index" to currentIndex,
                "callbackId" to "",
                "delAuth" to false,
                "showDelete" to false,
                "mode" to "full",
            ),
        ),
    )
}
private fun openModifyPage(
    state: RecordsRouteState,
    billDataState: MutableState<Map<String, Any?>>,
    billLoadedIdState: MutableState<Long>,
    openState: State<(String, Map<String, Any?>) -> Unit>,
) {
    // The type is checked again here, so calling this outside the "修改" mode is a no-op.
    if (state.type != "修改") return
    val currentBillId = currentBillId(state, billDataState, billLoadedIdState)
    // The route id is already checked by the page's effect, so this toast needs every fallback in
    // currentBillId to be 0 or below.
    if (currentBillId <= 0L) {
        Uni.showToast("正在加载账单")
        return
    }
    // Before the record load finishes, the bill map is still empty and billId comes from the
    // route, so the create page gets only the id.
    openState.value(
        "pages/book/car/create/create",
        mapOf(
            "title" to "修改车辆",
            "bill" to getBillData(billDataState),
            "billId" to currentBillId,
        ),
    )
}
private fun loadItems(
    state: RecordsRouteState,
    scope: CoroutineScope,
    recordListState: MutableState<List<List<BillRecordItem>>>,
) {
    val userId = getUserService().runtimeUserId
    // Without a user or bill id this returns silently and leaves the list as it is.
    if (userId <= 0L || state.billId <= 0L) return
    scope.launch {
        runCatching {
            // A response that is not a Map throws on the cast, and the runCatching below catches
            // and logs it.
            val response = getHttpManager().post(
                url = "bill/get/items/record/v2",
                data = mapOf(
                    "userId" to userId,
                    "billId" to state.billId,
                ),
            ) as Map<String, Any?>
            // The fallback 200 means a response without "code" or "status" counts as success here,
            // while loadBillRecord uses the fallback 0 and treats it as failure.
            if (response.responseCode(200) == 200) {
                // "data" may come as a map, a JSONObject or JSON object text; anything else
                // becomes an empty map and adds no groups.
                val data = response["data"].asRecordMap().orEmpty()
                val groups = mutableListOf<List<BillRecordItem>>()
                appendCostSaleGroups(groups, data)
                if (groups.isNotEmpty()) {
                    // New groups are added after the current list, so cost and sale groups from
                    // this call follow the bill's own groups.
                    setRecordList(recordListState, getRecordList(recordListState) + groups)
                }
            }
        }.onFailure {
            logger.error("[BookCarRecords] getItems failed", it.message.orEmpty())
        }
    }
}
private fun loadBillRecord(
    state: RecordsRouteState,
    scope: CoroutineScope,
    recordTipState: MutableState<String>,
    billDataState: MutableState<Map<String, Any?>>,
    billLoadedIdState: MutableState<Long>,
    recordListState: MutableState<List<List<BillRecordItem>>>,
) {
    val userId = getUserService().runtimeUserId
    // Sets the retry text without sending a request when the user or bill id is missing.
    if (userId <= 0L || state.billId <= 0L) {
        setRecordTip(recordTipState, "加载历史存根失败，请重试！")
        return
    }
    // Resetting to the loading text turns the tip back into plain text while the request runs.
    setRecordTip(recordTipState, "正在加载历史存根...")
    Uni.showLoading("加载中...")
    scope.launch {
        // This child job starts alongside the request and is cancelled at the end, whether the
        // request succeeded or failed.
        val loadingJob = launch {
            hideLoadingJob()
        }
        runCatching {
            // The request sends the flag "notall" as true along with the user and bill ids.
            val response = getHttpManager().post(
                url = "bill/get/record",
                data = mapOf(
                    "userId" to userId,
                    "billId" to state.billId,
                    "notall" to true,
                ),
            ) as Map<String, Any?>
            if (response.responseCode() == 200) {
                val bill = response["data"].asRecordMap().orEmpty()
                setBillData(billDataState, bill)
                // A response without "billId" stores 0, and currentBillId then falls back to the
                // route id.
                setBillLoadedId(billLoadedIdState, bill["billId"].asRecordLong())
                // The list is replaced rather than appended, so a retry does not duplicate the
                // bill groups.
                setRecordList(recordListState, buildRecordListFromBill(bill))
                // The empty tip may be short-lived, because the loadItems call below can still
                // append groups and switch the screen to the list.
                if (getRecordList(recordListState).isEmpty()) setRecordTip(recordTipState, "暂无历史存根")
                // loadItems launches its own coroutine and this one does not wait for it, so the
                // loading indicator is hidden before the item records arrive.
                loadItems(state, scope, recordListState)
            } else {
                setRecordTip(recordTipState, "加载历史存根失败，请重试！")
            }
        }.onFailure {
            // This catches failures from the post, from the cast to Map and from parsing the bill
            // into groups.
            logger.error("[BookCarRecords] getBillRecord failed", it.message.orEmpty())
            setRecordTip(recordTipState, "加载历史存根失败，请重试！")
        }
        loadingJob.cancel()
        Uni.hideLoading()
    }
}
@Composable
fun recordViewButton(
    state: RecordsRouteState,
    billDataState: MutableState<Map<String, Any?>>,
    billLoadedIdState: MutableState<Long>,
    openState: State<(String, Map<String, Any?>) -> Unit>,
) {
    // The fixed 66dp width with end alignment and ellipsis keeps the label on one line inside the
    // nav bar's right slot.
    Text(
        text = "查看车辆",
        modifier = Modifier
            .width(66.dp)
            .padding(end = 10.dp)
            .clickable { openModifyOnClick(state, billDataState, billLoadedIdState, openState) },
        color = colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
fun openModifyOnClick(
    state: RecordsRouteState,
    billDataState: MutableState<Map<String, Any?>>,
    billLoadedIdState: MutableState<Long>,
    openState: State<(String, Map<String, Any?>) -> Unit>,
) {
    openModifyPage(state, billDataState, billLoadedIdState, openState)
}
fun emptyRecordsAction() = Unit
fun ignoreRecordsEvent(type: String, payload: Map<String, Any?>) = Unit

/**
 * The loading indicator is hidden first, and the callback is read through State so the newest
 * lambda runs.
 */
internal fun onRecordsCacheDataDown(callbackState: State<() -> Unit>) {
    Uni.hideLoading()
    callbackState.value.invoke()
}

/**
 * This does the same two steps as onRecordsCacheDataDown.
 */
internal fun onRecordsRefreshData(callbackState: State<() -> Unit>) {
    Uni.hideLoading()
    callbackState.value.invoke()
}

internal fun LazyListScope.billRecordItems(
    records: MutableState<List<List<BillRecordItem>>>,
    callbackState: State<(String, Map<String, Any?>) -> Unit>
) {
    // Each group becomes a run of items in one flat list, with no header between groups; only the
    // white rows and dividers separate them.
    records.value.forEachIndexed { groupIndex, list ->
        itemsIndexed(
            list,
            key = { index, item -> billRecordItemKey(groupIndex, index, item) }
        ) { _, item ->
            RecordsRowItem(item) { index, urls -> openPreview(callbackState, index, urls) }
        }
    }
    // A trailing 20dp spacer leaves room below the last row.
    item {
        Spacer(modifier = Modifier.height(20.dp))
    }
}

// Key built from the group position, the row position and the item's content
internal fun billRecordItemKey(groupIndex: Int, index: Int, item: BillRecordItem): Any {
    // Example: the first row of group 1, named "利润设置", with an empty time and two content entries
    // gives "1-0-利润设置--2". The leading group and row numbers alone make every key unique, and the
    // other parts change the key when the row's content changes.
    return "$groupIndex-$index-${item.itemName}-${item.updateTime}-${item.content.size}"
}

@Composable
private fun RecordsTopHeader() {
    // The 80dp, weighted and 110dp sections here match the widths in RecordsRowItem, so header
    // labels sit over their columns.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .width(80.dp)
                .height(40.dp)
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RecordsHeaderText("\u8bb0\u8d26\u9879\u76ee")
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .height(40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            RecordsHeaderText("\u8bb0\u8d26/\u4fee\u6539\u5185\u5bb9")
            RecordsHeaderText("(\u7ea2\u8272\u5b57\u4f53\u4e3a\u6700\u540e\u4e00\u6b21\u4fee\u6539\u5185\u5bb9)")
        }
        Column(
            modifier = Modifier
                .width(110.dp)
                .height(40.dp)
                .padding(end = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.End
        ) {
            RecordsHeaderText("\u8bb0\u8d26\u4eba/\u4fee\u6539\u4eba")
            RecordsHeaderText("\u8bb0\u8d26/\u4fee\u6539\u65f6\u95f4")
        }
    }
}

@Composable
private fun RecordsHeaderText(text: String) {
    // Size and line height are scaled by the display service; the compact style removes the
    // padding that would otherwise add height.
    Text(
        text = text,
        color = colorResource(R.color.color_454545),
        fontSize = displayService.getFontSize(12f).sp,
        lineHeight = displayService.getFontSize(13f).sp,
        style = RecordsCompactTextStyle
    )
}
@Composable
private fun RecordsLoadingTip(recordTip: String, onTap: () -> Unit) {
    // While loading, the tip is shown plain; otherwise it looks like a link
    val isLoading = recordTip == "正在加载历史存根..."
    // The text is clickable in every state, including while loading, and each tap starts
    // loadBillRecord.
    Text(
        text = recordTip,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 75.dp)
            .height(50.dp)
            .clickable(onClick = onTap),
        color = if (isLoading) colorResource(R.color.color_606060) else Color(0xFF007AFF),
        fontSize = displayService.getFontSize(15f).sp,
        textDecoration = if (isLoading) TextDecoration.None else TextDecoration.Underline,
        textAlign = TextAlign.Center
    )
}
@Composable
fun RecordsRowItem(
    item: BillRecordItem,
    onPreview: (Int, List<String>) -> Unit
) {
    // White rows on the gray page, each followed by a divider, make up the list body.
    Column(modifier = Modifier
        .fillMaxWidth()
        .background(colorResource(R.color.color_FFFFFF))) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.Top
        ) {
            Row(
                modifier = Modifier
                    .width(80.dp)
                    .padding(top = 2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The 10dp mark plus the 65dp name fill the 80dp left column that matches the
                // header.
                RecordsStatusMark(item = item)
                Text(
                    text = item.itemName,
                    fontSize = displayService.getFontSize(12f).sp,
                    color = recordSideTextColor(item.isNew),
                    modifier = Modifier.width(65.dp)
                )
            }

            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The content takes the width left between the 80dp left column and the 110dp
                // right area.
                RecordsContentArea(item, onPreview)
            }
            // The person, time and automatic-booking note sit in the fixed 110dp right column.
            RecordsRightArea(item = item)
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

// Composables that draw a bill record's status mark and its content area.
@Composable
private fun RecordsStatusMark(
    item: BillRecordItem,
) {
    Box(
        modifier = Modifier
            .width(10.dp)
            .height(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Status "1" shows a green bar at the top, status "2" a red cross.
        when {
            // A blank name draws no mark whatever the status is, and statuses other than "1" and
            // "2" draw nothing either.
            item.itemName.trim().isEmpty() -> Unit
            item.status == "1" -> {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 3.dp)
                        .width(10.dp)
                        .height(2.dp)
                        .background(Color(0xFF43CC00)),
                )
            }

            // Both bars are centered in the 10x8dp box, so they overlap at the middle.
            item.status == "2" -> {
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(8.dp)
                        .background(colorResource(R.color.color_C40000)),
                )
                Box(
                    modifier = Modifier
                        .width(8.dp)
                        .height(2.dp)
                        .background(colorResource(R.color.color_C40000)),
                )
            }
        }
    }
}

@Composable
private fun RecordsContentArea(
    item: BillRecordItem,
    onImagePreview: (Int, List<String>) -> Unit,
) {
    // This local value shadows the file-level displayService for the rest of this function.
    val displayService = getDisplayService()
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // The branch is chosen by exact match on the item name, so a name with extra spaces falls
        // to the default rendering.
        when (item.itemName) {
            "车况标注" -> {
                // Each content entry becomes its own five-symbol rating row through rateValue.
                item.content.forEach { RecordsRateRow(it.rateValue(), false) }
            }

            "客户级别" -> {
                // Same rating rows as above, drawn with hearts.
                item.content.forEach { RecordsRateRow(it.rateValue(), true) }
            }

            "利润设置" -> {
                item.content.forEach {
                    // Colour comes from each entry's own "upt" flag, not from item.isNew, so
                    // single settings can be highlighted.
                    val parsed = it.parseProfitSettingContent()
                    Text(
                        parsed.first,
                        modifier = Modifier.padding(top = 2.dp),
                        color = normalItemColor(parsed.second),
                        fontSize = displayService.getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 16.sp,
                    )
                }
            }

            else -> {
                // Each entry is drawn as one bold line; contentText turns plain values, or objects
                // with a name or value, into text.
                item.content.forEach {
                    val text = it.contentText()
                    Text(
                        text,
                        modifier = Modifier.padding(top = 2.dp),
                        color = normalItemColor(item.isNew),
                        fontSize = displayService.getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 16.sp,
                    )
                }
                // Thumbnails are drawn only in this default branch; the rating and profit rows
                // never show images.
                if (item.imgList.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        item.imgList.forEachIndexed { index, it ->
                                RecordsImageThumb(it, index, item.imgList, onImagePreview)                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RecordsRateRow(value: Int, heartMode: Boolean) {
    Row(
        modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Example: value 3 fills positions 0, 1 and 2 and leaves 3 and 4 hollow.
        repeat(5) { index ->
            val filled = index < value
            Text(
                text = when {
                    heartMode && filled -> "❤"
                    heartMode -> "♡"
                    filled -> "★"
                    else -> "☆"
                },
                color = if (filled) colorResource(R.color.color_C40000) else colorResource(R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(14f).sp,
                modifier = Modifier.padding(end = 2.dp)
            )
        }
    }
}

@Composable
private fun RecordsImageThumb(
    url: String,
    index: Int,
    all: List<String>,
    onTap: (Int, List<String>) -> Unit
) {
    val modifier = Modifier
        .padding(top = 2.5.dp, end = 2.5.dp, bottom = 2.5.dp)
        .size(32.5.dp)
    // Remembering the lambda with its inputs as keys avoids a new click handler on each
    // recomposition.
    val onClick = remember(onTap, index, all) { { onTap(index, all) } }
    AsyncImage(
        model = url.recordThumbUrl(),
        contentDescription = null,
        modifier = modifier.clickable(onClick = onClick),
        contentScale = ContentScale.Crop
    )
}

@Composable
private fun RecordsRightArea(item: BillRecordItem) {
    Column(
        modifier = Modifier
            .width(110.dp)
            .padding(end = 10.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.End
    ) {
        // Person and time are coloured red when the record is new.
        RecordsSideText(item.person, item.isNew)
        RecordsSideText(item.updateTime, item.isNew, autoScale = true)
        // The "sys" flag adds a third line below the time.
        if (item.sys) {
            RecordsSideText("使用自动记账功能", item.isNew)
        }
    }
}

@Composable
private fun RecordsSideText(
    text: String,
    isNew: Boolean,
    autoScale: Boolean = false
) {
    // Both sizes come from the display service, so the range for auto-sizing scales with the
    // user's font setting.
    val fontSize = displayService.getFontSize(10f).sp
    val minFontSize = displayService.getFontSize(6f).sp
    if (autoScale) {
        // The time starts at the scaled 10sp and shrinks in 0.5sp steps until it fits on one line,
        // stopping at the scaled 6sp; text that still does not fit is clipped rather than
        // ellipsized.
        BasicText(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                color = recordSideTextColor(isNew),
                fontSize = fontSize,
                textAlign = TextAlign.End,
                lineHeight = 13.sp
            ),
            autoSize = TextAutoSize.StepBased(
                minFontSize = minFontSize,
                maxFontSize = fontSize,
                stepSize = 0.5.sp
            ),
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Clip
        )
    } else {
        // Other side texts keep one size and end with an ellipsis when too long.
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = recordSideTextColor(isNew),
            fontSize = fontSize,
            textAlign = TextAlign.End,
            lineHeight = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun normalItemColor(isRed: Boolean): Color {
    // New content is red and older content dark gray; the side-text color below uses light gray
    // instead.
    return if (isRed) colorResource(R.color.color_C40000) else colorResource(R.color.color_333333)
}

@Composable
private fun recordSideTextColor(isRed: Boolean): Color {
    return if (isRed) colorResource(R.color.color_C40000) else colorResource(R.color.color_A9A9A9)
}

/**
 * Groups follow baseRecordGroupKeys order first, then the cost and sale entries.
 */
private fun buildRecordListFromBill(bill: Map<String, Any?>): List<List<BillRecordItem>> {
    val groups = mutableListOf<List<BillRecordItem>>()
    baseRecordGroupKeys.forEach { key -> appendRecordGroup(groups, bill[key]) }
    appendCostSaleGroups(groups, bill)
    return groups
}

private fun appendCostSaleGroups(target: MutableList<List<BillRecordItem>>, bill: Map<String, Any?>) {
    // Every element of "costList" and "saleList" is parsed as its own group, so one entry may be a
    // list of records or a single record.
    bill["costList"].asRecordList().forEach { item -> appendRecordGroup(target, item) }
    bill["saleList"].asRecordList().forEach { item -> appendRecordGroup(target, item) }
}

private fun appendRecordGroup(target: MutableList<List<BillRecordItem>>, value: Any?) {
    // Empty groups are dropped, so the list stays empty, and the tip stays visible, when no key
    // held any record.
    val group = parseRecordGroup(value)
    if (group.isNotEmpty()) target += group
}

// A group is either a list of records or a single record object.
private fun parseRecordGroup(value: Any?): List<BillRecordItem> {
    // A non-empty list wins, and each element becomes an item; an element that is not an object
    // gives an item with empty fields, which draws no mark.
    value.asRecordList().takeIf { it.isNotEmpty() }?.let { return it.map(::parseRecordItem) }
    // A single non-empty object becomes a one-row group.
    value.asRecordMap()?.takeIf { it.isNotEmpty() }?.let { return listOf(parseRecordItem(it)) }
    return emptyList()
}

private fun parseRecordItem(value: Any?): BillRecordItem {
    val item = value.asRecordMap().orEmpty()
    // When "content" is not a list, a non-blank string becomes a one-entry list of the trimmed
    // text, and anything else gives no entries.
    val content = item["content"].asRecordList().ifEmpty {
        item["content"].asRecordString().trim().takeIf { it.isNotEmpty() }?.let { listOf<Any?>(it) }.orEmpty()
    }
    // Image entries are trimmed and blank ones dropped; number entries become text and object
    // entries become empty strings, which are then dropped.
    return BillRecordItem(
        status = item["status"].asRecordString(),
        itemName = item["itemName"].asRecordString(),
        content = content,
        imgList = item["imgList"].asRecordList().mapNotNull { image -> image.asRecordString().trim().takeIf { it.isNotEmpty() } },
        person = parseRecordPerson(item),
        updateTime = parseRecordTime(item),
        isNew = item["new"].asRecordBoolean(),
        sys = item["sys"].asRecordBoolean()
    )
}

private fun parseRecordPerson(row: Map<String, Any?>): String =
    parseRecordField(row, recordPersonFieldKeys)

private fun parseRecordTime(row: Map<String, Any?>): String =
    parseRecordField(row, recordTimeFieldKeys)

// Returns the first non-empty value among the given keys.
private fun parseRecordField(row: Map<String, Any?>, keys: List<String>): String {
    // Example: "person" empty and "updatePerson" set to "A" returns "A" without reading later
    // keys.
    keys.forEach { key ->
        val value = parseRecordFieldValue(row[key])
        if (value.isNotEmpty()) return value
    }
    return ""
}

// Accepts a plain value or a nested object holding a name or time field.
private fun parseRecordFieldValue(value: Any?): String {
    // Strings, numbers and booleans are used directly; a value such as 42 becomes "42".
    val plain = value.asRecordString().trim()
    if (plain.isNotEmpty()) return plain
    // For a nested object, the first non-blank of these keys is used, so {"name":"A"} and
    // {"label":"A"} both give "A".
    val map = value.asRecordMap().orEmpty()
    listOf(
        "name", "nickName", "nickname", "realName", "realname", "userName", "username", "displayName",
        "createUserName", "updateUserName", "label", "value", "text", "time", "date", "updateTime", "createTime", "upt"
    ).forEach { key ->
        map[key].asRecordString().trim().takeIf { it.isNotEmpty() }?.let { return it }
    }
    return ""
}

/**
 * Example: "4.7" gives 4 because toInt truncates, 7 gives 5, -1 gives 0, and non-numeric text
 * gives 0.
 */
private fun Any?.rateValue(): Int = asRecordDouble().toInt().coerceIn(0, 5)

private fun Any?.parseProfitSettingContent(): Pair<String, Boolean> {
    val item = asRecordMap().orEmpty()
    // When the entry has no non-blank "name", contentText decides the text, so a plain string
    // entry is shown as it stands.
    val name = item["name"].asRecordString().ifBlank { contentText() }
    // Here "upt" is read as a boolean highlight flag through asRecordBoolean.
    return name to item["upt"].asRecordBoolean()
}

private fun Any?.contentText(): String {
    // Strings, numbers and booleans return their text; maps and arrays give "" and fall through to
    // the map lookup.
    val plain = asRecordString()
    if (plain.isNotEmpty()) return plain
    val item = asRecordMap().orEmpty()
    // The name is preferred, and the value is used only when the name is blank.
    return item["name"].asRecordString().ifBlank { item["value"].asRecordString() }
}

// Appends the OSS thumbnail style unless the url already carries it.
private fun String.recordThumbUrl(): String =
    trim().takeIf { it.isNotEmpty() }?.let {
        // Example: "a/b.jpg" becomes "a/b.jpg?x-oss-process=style/suoluetu", "a/b.jpg?w=1" gets
        // "&x-oss-process=style/suoluetu" instead, and a blank url gives "".
        if (it.contains("x-oss-process=style/suoluetu")) it else if (it.contains("?")) "$it&x-oss-process=style/suoluetu" else "$it?x-oss-process=style/suoluetu"
    }.orEmpty()

private fun Map<String, Any?>.responseCode(fallback: Int = 0): Int =
    this["code"].asRecordInt(this["status"].asRecordInt(fallback))

/**
 * A blank or missing "type" becomes "查看", and a bad "billId" becomes 0.
 */
private fun Map<String, Any?>.toRecordsRouteState(): RecordsRouteState =
    RecordsRouteState(
        type = this["type"].asRecordString().trim().ifBlank { "查看" },
        billId = this["billId"].asRecordLong()
    )

private fun Any?.asRecordMap(): Map<String, Any?>? {
    // A JSONObject is converted only one level deep; nested objects and arrays stay as JSON
    // instances until they are read through these same helpers. Text counts only when it is
    // wrapped in braces, and text that fails to parse gives null.
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is org.json.JSONObject -> this.toMap()
        is String -> this.trim().takeIf { text -> text.startsWith("{") && text.endsWith("}") }
            ?.let { text -> runCatching { org.json.JSONObject(text).toMap() }.getOrNull() }
        else -> null
    }
}

private fun Any?.asRecordList(): List<Any?> {
    // JSONArray elements are read with opt, so JSON nulls stay in the list as JSONObject.NULL.
    // Text counts only when wrapped in brackets, and a parse failure gives an empty list.
    return when (this) {
        is List<*> -> this
        is org.json.JSONArray -> List(this.length(), this::opt)
        is String -> this.trim().takeIf { text -> text.startsWith("[") && text.endsWith("]") }
            ?.let { text -> runCatching { org.json.JSONArray(text).let { array -> List(array.length(), array::opt) } }.getOrDefault(emptyList()) }
            .orEmpty()
        else -> emptyList()
    }
}

private fun Any?.asRecordString(fallback: String = ""): String {
    return when (this) {
        // The fallback is used only for null and JSON null; maps, lists and other objects give "".
        null, org.json.JSONObject.NULL -> fallback
        is String -> this
        is Number -> this.toString()
        is Boolean -> this.toString()
        else -> ""
    }
}

/**
 * Example: 12.9 as a number gives 12, while "12.9" as text does not parse as a long and gives the
 * fallback.
 */
private fun Any?.asRecordLong(fallback: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: fallback
        else -> fallback
    }
}

/**
 * Example: " 200 " gives 200 after trimming, and "200.0" gives the fallback.
 */
private fun Any?.asRecordInt(fallback: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: fallback
        else -> fallback
    }
}

/**
 * Text is trimmed before parsing, so " 3.5 " gives 3.5.
 */
private fun Any?.asRecordDouble(fallback: Double = 0.0): Double {
    return when (this) {
        is Number -> this.toDouble()
        is String -> this.trim().toDoubleOrNull() ?: fallback
        else -> fallback
    }
}

private fun Any?.asRecordBoolean(): Boolean {
    // Numbers count as true only when their integer part is 1 (so 1.9 is true and 2 is false);
    // text counts only as "true" in any case or "1".
    return when (this) {
        true -> true
        false, null, org.json.JSONObject.NULL -> false
        is Number -> this.toInt() == 1
        is String -> this.trim().lowercase() == "true" || this.trim() == "1"
        else -> false
    }
}

private fun org.json.JSONObject.toMap(): Map<String, Any?> =
    buildMap {
        // Every key is copied with opt, so JSON null values are stored as JSONObject.NULL, which
        // the asRecord helpers treat as empty.
        val keyList = keys()
        while (keyList.hasNext()) {
            val key = keyList.next()
            put(key, opt(key))
        }
    }
