/*
 * Builds the detection report page as one Compose screen whose whole state lives in a single
 * MutableState of DetectionReportPageState, built from the route params and replaced by copy() on
 * every change. On entry the page checks the ids, shows any cached lists, reads the detection info
 * under a loading cover, then reads the reports, and only then marks the state initialized. The
 * "report-generate" and "detection.init" events and each return from a page opened here trigger
 * further reads through the same helpers, which all take the shared MutableState. The four price
 * inputs edit the state locally, and saving posts them and then copies them into the shared bill.
 * Generating either reloads the reports in place when isZhongyunchuang is set, or opens the report
 * route in preview mode and reloads the reports on return.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.detection.DetectionActionButton
import cn.valrorio.book.pages.book.car.detection.currentUserId
import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.book.pages.book.car.detection.isZhongyunchuangDetection
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import com.alibaba.fastjson.JSON

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route names handed to onNavigate, always together with routePayload() and, for some rows, extra
 * keys.
 */
private const val ROUTE_DETECTION = "pages/book/car/detection/detection/detection"
private const val ROUTE_THIRDPARTY = "pages/book/car/detection/thirdparty/thirdparty"
private const val ROUTE_COMPARE_SELECTOR = "pages/book/car/detection/compare/selector/selector"
private const val ROUTE_REPORT = "pages/book/car/detection/detection-report/report/report/report"

/**
 * 检测报告页（车辆详情的「检测报告」打开）：车况检测的进度、第三方报告、已生成的报告、估车结论（保存到
 * bill/modify/detectAssessInfo）和生成报告。中运创的车（isZhongyunchuangDetection）走 zhongyunchuang 的接口。
 */
@Composable
fun BookCarDetectionDetectionReportDetectionReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so a new params map recomputes this flag.
    val isZhongyunchuang = remember(params) { params.isZhongyunchuangDetection() }
    val scope = rememberCoroutineScope()
    // Also keyed on params: a new params map rebuilds the whole state and drops any unsaved edits.
    val state = remember(params) { mutableStateOf(params.toDetectionReportPageState()) }
    // A counter that is only ever incremented. DetectionReportRow turns its value red whenever the
    // counter is above zero, so the red stays after a failed generate attempt until the row's
    // value becomes "已检测".
    val checkButtonShakeSignal = remember { mutableLongStateOf(0L) }
    // Set to true before every navigation from this page. The ON_START handling reads it and
    // clears it, so only returns from pages opened here cause a refresh.
    val returningFromChild = remember { mutableStateOf(false) }
    // Set only when a generate attempt navigates to the report preview, so the reports are read
    // again after that return.
    val refreshReportsOnReturn = remember { mutableStateOf(false) }
    val latestOnBack = rememberUpdatedState(onBack)
    // Wraps onNavigate so callers can pass a nullable payload, which becomes an empty map.
    // rememberUpdatedState lets long-lived listeners always call the latest lambda.
    val latestOnNavigate = rememberUpdatedState(newValue = { route: String, payload: Map<String, Any>? ->
        onNavigate(route, payload.orEmpty())
    })

    // Runs again only if either id changes; the calls below are suspend calls and run strictly one
    // after another.
    LaunchedEffect(state.value.billId, state.value.bookId) {
        // A zero or negative id, for example when the key is missing and asLong returns 0, closes
        // the page before any request is made.
        if (state.value.billId <= 0L || state.value.bookId <= 0L) {
            Uni.showFailToast("页面参数无效")
            latestOnBack.value()
            return@LaunchedEffect
        }
        // The cached lists show at once; the requests below replace them.
        DetectionReportPageCache.getReports(state.value.bookId, state.value.billId)?.let { cached ->
            state.value = state.value.copy(reportList = cached)
        }
        // The info cache restores only info and the skeleton, water and fire lists. The other
        // section lists stay as they are until the request returns.
        DetectionReportPageCache.getInfo(state.value.bookId, state.value.billId)?.let { cached ->
            state.value = state.value.copy(info = cached.info, skeletonList = cached.skeletonList, waterList = cached.waterList, fireList = cached.fireList)
        }
        // The detection is read first, under the loading cover from the start: a cover that came up only after the
        // reports were read would take the taps of the page the user has opened from here meanwhile.
        bookCarDetectionReportPageGetInfo(isZhongyunchuang, state, true)
        // Called after the info read has finished, so the reports request never overlaps it.
        bookCarDetectionReportPageGetReports(isZhongyunchuang, state)
        // From here on bookCarDetectionReportPageGetInfo no longer shows the loading cover, even
        // when it is asked to.
        state.value = state.value.copy(initialized = true)
    }

    // Back from another app (a share, the PDF viewer): the lists are read again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the state object, so the observer is registered again if either
    // changes.
    DisposableEffect(lifecycleOwner, state) {
        val onStart = ReportOnStartAction(isZhongyunchuang, scope, state, returningFromChild, refreshReportsOnReturn, latestOnNavigate)
        // Only ON_START is handled. A start that does not follow navigation from here does
        // nothing, because onStart checks returningFromChild.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_START) onStart() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The lambda's last expression is the DisposableEffectResult run when the effect leaves or
        // its keys change.
        ReportObserverDisposable(lifecycleOwner, observer)
    }
    // A page that asks for the report to be generated again (report-generate) has it generated here.
    DisposableEffect(state) {
        val reportGenerateId = EventUtil.on("report-generate") {
            scope.launch {
                // The listener itself only launches a coroutine on the composition's scope, so the
                // event sender is not blocked.
                bookCarDetectionReportGenerateIdDelay(scope, state, checkButtonShakeSignal, isZhongyunchuang, returningFromChild, refreshReportsOnReturn, latestOnNavigate, latestOnBack)
            }
        }
        ReportGenerateIdDisposable(reportGenerateId)
    }

    // A part's result saved on the detection's details page (detection.init): the detection is read again.
    DisposableEffect(state) {
        val detectionInitId = EventUtil.on("detection.init") {
            // This re-read passes showLoading = false, so no cover appears while the user is on
            // another page.
            scope.launch { bookCarDetectionReportPageGetInfo(isZhongyunchuang, state, false) }
        }
        onDispose { EventUtil.off("detection.init", detectionInitId) }
    }

    // Marks the return for the ON_START handling before navigating. In the map sum, keys in extra
    // override routePayload's keys of the same name.
    fun open(route: String, extra: Map<String, Any> = emptyMap()) {
        returningFromChild.value = true
        latestOnNavigate.value(route, state.value.routePayload() + extra)
    }

    // Saves the four prices and the remarks, and only the local state and the shared bill change
    // on success.
    fun saveAssess() {
        scope.launch {
            Uni.showLoading("保存中...")
            // runCatching turns any exception from the post into the onFailure branch, which hides
            // the loading cover and shows a generic toast.
            runCatching { withContext(Dispatchers.IO) { saveAssessPost(state) } }
                .onSuccess { response ->
                    Uni.hideLoading()
                    // Only response code 200 counts as saved. Any other code shows the server's
                    // message, or "保存失败" when that message is blank.
                    if (response.responseCode() == 200) {
                        val saved = state.value
                        // saved is the state as it is when the response arrives. Its snapshot
                        // becomes the new baseline for detecting unsaved changes.
                        state.value = saved.copy(initialAssess = saved.assessSnapshot())
                        // Writes the saved values into the shared bill, so
                        // bookCarDetectionReportPageSyncBillFields and other readers of the bill
                        // see them.
                        BillService.getInstance().bill.apply {
                            carStar = saved.carStar.toString()
                            conditionRemarks = saved.conditionRemarks
                            estPrice = saved.estPrice
                            estPriceRemarks = saved.estPriceRemarks
                            // The bill holds an Int. For example "12.5" becomes 12, and "" or
                            // "abc" becomes 0.
                            servCosts = saved.servCosts.toDoubleOrNull()?.toInt() ?: 0
                            servCostsRemarks = saved.servCostsRemarks
                            assessPrice = saved.assessPrice
                            assessPriceRemarks = saved.assessPriceRemarks
                            ownerPrice = saved.ownerPrice
                            ownerPriceRemarks = saved.ownerPriceRemarks
                        }
                        Uni.showSuccessToast("保存成功")
                    } else {
                        Uni.showFailToast(response.responseMessage("保存失败"))
                    }
                }
                .onFailure {
                    Uni.hideLoading()
                    Uni.showFailToast("网络异常,请稍后再试")
                }
        }
    }

    // Read once per composition, so every row below renders from the same state.
    val current = state.value
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // The save text is empty unless there are unsaved assess changes and the user has modify
        // authority.
        NavBar(
            title = "检测报告",
            rightText = if (current.hasAssessChange && current.modifyAuthority) "保存" else "",
            onRightClick = { saveAssess() },
            onBackClick = { latestOnBack.value() },
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // A blank car system shows no header line.
            if (current.carSystem.isNotBlank()) {
                Text(
                    text = current.carSystem,
                    modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(14f).sp,
                )
            }
            DetectionReportRow(
                title = "车况检测",
                value = current.tipContent,
                shakeSignal = checkButtonShakeSignal.longValue,
                onClick = { open(ROUTE_DETECTION) },
            )
            // Uses the first report whose type is "第三方". With none, only routePayload is sent.
            // isBind compares bindId with reportId, so two missing ids (both 0) also give true.
            DetectionReportRow(
                title = "第三方报告",
                value = current.thirdpartyContent,
                onClick = {
                    val thirdparty = current.reportList.firstOrNull { it.type == "第三方" }
                    open(
                        ROUTE_THIRDPARTY,
                        if (thirdparty == null) emptyMap() else mapOf(
                            "report" to thirdparty.toPayload(),
                            "pdf" to thirdparty.pdf.toPayload(),
                            "isBind" to (thirdparty.bindId == thirdparty.reportId),
                        ),
                    )
                },
            )
            // One row per report from nonThirdpartyReports, titled with the type plus "报告" and
            // showing the report's time.
            current.nonThirdpartyReports.forEach { report ->
                DetectionReportRow(
                    title = "${report.type}报告",
                    value = report.time,
                    onClick = { open(ROUTE_REPORT, mapOf("type" to report.type, "report" to report.toPayload())) },
                )
            }
            if (current.showCompareButton) {
                DetectionReportRow(title = "报告对比", value = "", onClick = { open(ROUTE_COMPARE_SELECTOR) })
            }
            Text(
                text = "估车结论",
                modifier = Modifier.padding(start = 15.dp, top = 15.dp, bottom = 6.dp),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
            )
            // Each input replaces only its own field, and the text is kept as typed. Only
            // servCosts is parsed, and only when the save succeeds.
            DetectionReportInput("预估整备费", current.servCosts, current.modifyAuthority) { state.value = state.value.copy(servCosts = it) }
            DetectionReportInput("评估收车价", current.assessPrice, current.modifyAuthority) { state.value = state.value.copy(assessPrice = it) }
            DetectionReportInput("预估销售价", current.estPrice, current.modifyAuthority) { state.value = state.value.copy(estPrice = it) }
            DetectionReportInput("车主心理价", current.ownerPrice, current.modifyAuthority) { state.value = state.value.copy(ownerPrice = it) }
        }
        // The generate button appears only when the user has modify authority and showAddButton is
        // true.
        if (current.modifyAuthority && current.showAddButton) {
            DetectionActionButton("生成报告") { bookCarDetectionReportPageOnGenerate(scope, state, checkButtonShakeSignal, isZhongyunchuang, returningFromChild, refreshReportsOnReturn, latestOnNavigate, latestOnBack) }
        }
    }
}

/**
 * A tappable row with the title on the left and the value on the right.
 */
@Composable
private fun DetectionReportRow(title: String, value: String, shakeSignal: Long = 0L, onClick: () -> Unit) {
    // The 1dp top padding comes before the background, so a strip of the page's gray shows between
    // rows, and the click area leaves that strip out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = title, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(14f).sp)
        // The value turns red while a shake (generate with the checks unfinished) asks the user to finish them.
        Text(
            text = value,
            color = colorResource(if (shakeSignal > 0L && value != "已检测") R.color.color_C40000 else R.color.color_999999),
            fontSize = displayService.getFontSize(14f).sp,
        )
    }
}

/**
 * A one-line price input followed by a fixed unit label. When enabled is false the field cannot be
 * edited.
 */
@Composable
private fun DetectionReportInput(title: String, value: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title keeps its own width, and the weighted field takes the rest of the row.
        Text(text = title, modifier = Modifier.padding(end = 15.dp), color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(14f).sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(fontSize = displayService.getFontSize(14f).sp),
        )
        Text(text = "万", color = colorResource(R.color.color_999999), fontSize = displayService.getFontSize(14f).sp)
    }
}

/** The bill's fields as the car page holds them now (a change saved there since the page opened). */
internal fun bookCarDetectionReportPageSyncBillFields(state: MutableState<DetectionReportPageState>) {
    // The bill is read from BillService's shared instance.
    val bill = BillService.getInstance().bill
    // Skips a bill that belongs to another bill id, and skips while local edits are unsaved, so
    // the sync never overwrites what the user typed.
    if (bill.billId != state.value.billId || state.value.hasAssessChange) return
    // carStar comes back as text: "4" gives 4, and "" or a non-integer gives 0.
    val synced = state.value.copy(
        carStar = bill.carStar.toIntOrNull() ?: 0,
        zhongyunchuangCarstar = bill.zhongyunchuangCarstar,
        conditionRemarks = bill.conditionRemarks,
        estPrice = bill.estPrice,
        estPriceRemarks = bill.estPriceRemarks,
        servCosts = bill.servCosts.toString(),
        servCostsRemarks = bill.servCostsRemarks,
        assessPrice = bill.assessPrice,
        assessPriceRemarks = bill.assessPriceRemarks,
        ownerPrice = bill.ownerPrice,
        ownerPriceRemarks = bill.ownerPriceRemarks,
    )
    // Resets the baseline to the synced values, so they count as unchanged.
    state.value = synced.copy(initialAssess = synced.assessSnapshot())
}

/** The car's reports (bill|zhongyunchuang/get/detectionReportList), kept in the page cache. */
internal suspend fun bookCarDetectionReportPageGetReports(isZhongyunchuang: Boolean, state: MutableState<DetectionReportPageState>) {
    // Any exception or null result ends the call silently, and the list already shown stays.
    val response = runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                detectionApi(isZhongyunchuang, "bill/get/detectionReportList", "zhongyunchuang/get/detectionReportList"),
                mapOf("userId" to currentUserId(), "bookId" to state.value.bookId, "billId" to state.value.billId),
            )
        }
    }.getOrNull() ?: return
    // A non-200 code also keeps the current list.
    if (response.responseCode() != 200) return
    // Entries that are not maps are dropped.
    val reports = asList(response["data"]).mapNotNull { asMap(it)?.toReportCard() }
    state.value = state.value.copy(reportList = reports)
    // The cache is updated only after a successful read, keyed on bookId and billId.
    DetectionReportPageCache.putReports(state.value.bookId, state.value.billId, reports)
}

/** The car's detection (bill|zhongyunchuang/get/detectionInfo): its person, date and the checked sections. */
internal suspend fun bookCarDetectionReportPageGetInfo(
    isZhongyunchuang: Boolean,
    state: MutableState<DetectionReportPageState>,
    showLoading: Boolean,
) {
    // The loading cover appears only during the first load; later reads, such as after
    // "detection.init", stay silent.
    if (showLoading && !state.value.initialized) Uni.showLoading()
    val response = runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                detectionApi(isZhongyunchuang, "bill/get/detectionInfo", "zhongyunchuang/get/detectionInfo"),
                mapOf("userId" to currentUserId(), "bookId" to state.value.bookId, "billId" to state.value.billId, "getAll" to true),
            )
        }
    }.getOrNull()
    // Hidden under the same condition it was shown with, so show and hide stay paired.
    if (showLoading && !state.value.initialized) Uni.hideLoading()
    // A failed, thrown or non-200 read leaves the current info and lists untouched.
    if (response == null || response.responseCode() != 200) return
    // A missing "data" object also leaves the state as it is.
    val data = asMap(response["data"]) ?: return
    // A missing info or person map gives 0 and "" in the fields built from it.
    val info = asMap(data["info"])
    val person = asMap(info?.get("person"))
    // Reads one section list under the given key; entries that are not maps are dropped, and a
    // missing key gives an empty list.
    fun sections(key: String) = asList(data[key]).mapNotNull { asMap(it)?.toReportSection() }
    state.value = state.value.copy(
        info = DetectionReportInfo(
            person = DetectionReportPerson(asLong(person?.get("userId")), asString(person?.get("name")), asString(person?.get("portrait"))),
            date = asString(info?.get("date")),
            detectionId = asLong(info?.get("detectionId")),
        ),
        skeletonList = sections("skeleton"),
        facadeList = sections("facade"),
        interiorList = sections("interior"),
        waterList = sections("water"),
        fireList = sections("fire"),
        iptpartList = sections("iptpart"),
        electricalList = sections("electrical"),
        roadtestList = sections("roadtest"),
    )
    // The whole state is cached, although the cache read at startup takes back only info and three
    // of the lists.
    DetectionReportPageCache.putInfo(state.value.bookId, state.value.billId, state.value)
}

/**
 * 生成报告：基础检测（事故、泡水、火烧）未检完时提示并晃动车况检测；中运创直接生成，其余先核验
 * （bill/check/detectionReport）再进报告页生成。
 */
internal fun bookCarDetectionReportPageOnGenerate(
    scope: CoroutineScope,
    state: MutableState<DetectionReportPageState>,
    checkButtonShakeSignal: MutableLongState,
    isZhongyunchuang: Boolean,
    returningFromChild: MutableState<Boolean>,
    refreshReportsOnReturn: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>,
    latestOnBack: State<() -> Unit>,
) {
    // tipContent is the text shown on the detection row; only "已检测" lets generation go ahead.
    val tip = state.value.tipContent
    if (tip != "已检测") {
        // Bumping the counter makes the detection row's value turn red, and the toast repeats the
        // same tip text.
        checkButtonShakeSignal.longValue += 1
        Uni.showToast(tip)
        return
    }
    scope.launch {
        Uni.showLoading()
        runCatching {
            withContext(Dispatchers.IO) {
                // Chooses the request on isZhongyunchuang and runs it off the main thread.
                if (isZhongyunchuang) generateZhongyunchuangReportRequest(state) else bookCarDetectionReportGenerateRequest(isZhongyunchuang, state)
            }
        }.onSuccess { response ->
            Uni.hideLoading()
            // A non-200 response shows the server's message, falling back to the network error
            // text.
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMessage("网络异常,请稍后再试"))
                return@onSuccess
            }
            // With isZhongyunchuang set, the reports are read again in place and no page is
            // opened.
            if (isZhongyunchuang) {
                bookCarDetectionReportPageGetReports(isZhongyunchuang, state)
                return@onSuccess
            }
            // Both flags are set before navigating, so the ON_START on return also reloads the
            // reports.
            returningFromChild.value = true
            refreshReportsOnReturn.value = true
            // Opens the report route with the type "预览".
            latestOnNavigate.value(ROUTE_REPORT, state.value.routePayload() + ("type" to "预览"))
        }.onFailure {
            Uni.hideLoading()
            Uni.showFailToast("网络异常,请稍后再试")
        }
    }
}

/** Back on the page after another one: the bill's fields, the reports (after a generate) and the detection again. */
internal fun bookCarDetectionReportPageOnStart(
    isZhongyunchuang: Boolean,
    scope: CoroutineScope,
    state: MutableState<DetectionReportPageState>,
    returningFromChild: MutableState<Boolean>,
    refreshReportsOnReturn: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>,
) {
    // A start without navigation from here, for example after another app, is ignored.
    if (!returningFromChild.value) return
    returningFromChild.value = false
    // Reads both flags and clears them before launching, so a second start does not repeat the
    // refresh.
    val refreshReports = refreshReportsOnReturn.value
    refreshReportsOnReturn.value = false
    scope.launch { bookCarDetectionReportObserver(refreshReports, state, isZhongyunchuang) }
}

/**
 * Tries "msg", then "message", and treats a blank value as missing. For example, msg "" with
 * message "x" gives "x", and both blank gives defaultValue.
 */
internal fun Map<String, Any?>.responseMessage(defaultValue: String): String =
    asString(this["msg"]).ifBlank { asString(this["message"]) }.ifBlank { defaultValue }

/**
 * Captures the ten editable assess fields in this order; zhongyunchuangCarstar is not among them.
 */
private fun DetectionReportPageState.assessSnapshot() = DetectionReportAssessSnapshot(
    carStar, conditionRemarks, estPrice, estPriceRemarks, servCosts, servCostsRemarks, assessPrice, assessPriceRemarks, ownerPrice, ownerPriceRemarks,
)

/** The keys the detection pages read (billId, bookId, book, the rights, the target). */
private fun DetectionReportPageState.routePayload(): Map<String, Any> = buildMap {
    // Every navigation from this page sends these keys, and extras may add to them or replace
    // them.
    put("billId", billId)
    put("bookId", bookId)
    put("book", book.toPayload())
    put("carSystem", carSystem)
    put("isTruck", isTruck)
    put("modifyAuthority", modifyAuthority)
    put("overviewAuth", overviewAuth)
    put("closed", closed)
    // target is added only when it is set.
    target?.let { put("target", it.toPayload()) }
}

/**
 * Builds the starting state from the route params; missing keys become 0, "" or false.
 */
private fun Map<String, Any?>.toDetectionReportPageState(): DetectionReportPageState {
    val book = asMap(this["book"])
    // An empty target map counts as no target.
    val target = asMap(this["target"])?.takeIf { it.isNotEmpty() }
    val state = DetectionReportPageState(
        billId = asLong(this["billId"]),
        bookId = asLong(book?.get("bookId")).takeIf { it > 0L } ?: asLong(this["bookId"]),
        book = DetectionReportBookRef(
            bookId = asLong(book?.get("bookId")).takeIf { it > 0L } ?: asLong(this["bookId"]),
            bookRole = asString(book?.get("bookRole")),
            managerRole = asBoolean(book?.get("managerRole")),
            detectSort = asBoolean(book?.get("detectSort")),
        ),
        isTruck = asBoolean(this["isTruck"]),
        modifyAuthority = this["modifyAuthority"]?.let { asBoolean(it) } ?: true,
        overviewAuthStore = this["overviewAuth"]?.let { asBoolean(it) } ?: true,
        closed = asBoolean(this["closed"]),
        target = target?.let { DetectionReportTargetRef(asString(it["name"])) },
        carSystem = asString(this["carSystem"]),
        carStar = asString(this["carStar"]).toIntOrNull() ?: 0,
        zhongyunchuangCarstar = asString(this["zhongyunchuangCarstar"]),
        conditionRemarks = asString(this["conditionRemarks"]),
        estPrice = asString(this["estPrice"]),
        estPriceRemarks = asString(this["estPriceRemarks"]),
        servCosts = asString(this["servCosts"]),
        servCostsRemarks = asString(this["servCostsRemarks"]),
        assessPrice = asString(this["assessPrice"]),
        assessPriceRemarks = asString(this["assessPriceRemarks"]),
        ownerPrice = asString(this["ownerPrice"]),
        ownerPriceRemarks = asString(this["ownerPriceRemarks"]),
    )
    // The baseline starts equal to the incoming values, so a fresh page has no unsaved changes.
    return state.copy(initialAssess = state.assessSnapshot())
}

/**
 * Maps one report entry into card data; missing keys become "" or 0.
 */
private fun Map<String, Any?>.toReportCard(): DetectionReportCardData {
    val pdf = asMap(this["pdf"])
    return DetectionReportCardData(
        bindId = asLong(this["bindId"]),
        reportId = asLong(this["reportId"]),
        token = asString(this["token"]),
        type = asString(this["type"]),
        time = asString(this["time"]),
        number = asString(this["number"]),
        detectionPerson = asString(this["detectionPerson"]),
        detectionDate = asString(this["detectionDate"]),
        pdf = DetectionReportPdf(asString(pdf?.get("name")).ifBlank { "img" }, asList(pdf?.get("value")).map { asString(it) }),
    )
}

/**
 * Maps one section and its items. Items that are not maps are dropped, and list entries are turned
 * into strings.
 */
private fun Map<String, Any?>.toReportSection(): DetectionReportSection = DetectionReportSection(
    id = asLong(this["id"]),
    name = asString(this["name"]),
    status = asString(this["status"]),
    imgList = asList(this["imgList"]).map { asString(it) },
    remarks = asString(this["remarks"]),
    date = asString(this["date"]),
    items = asList(this["items"]).mapNotNull { asMap(it) }.map { item ->
        DetectionReportItemData(
            id = asLong(item["id"]),
            name = asString(item["name"]),
            status = asString(item["status"]),
            imgList = asList(item["imgList"]).map { asString(it) },
            remarks = asString(item["remarks"]),
            videoUrl = asString(item["videoUrl"]),
            uid = asLong(item["uid"]),
            date = asString(item["date"]),
        )
    },
)

// The server's maps and lists come as fastjson's JSONObject / JSONArray, org.json's, or plain ones from the route.
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value as Map<String, Any?>
    is org.json.JSONObject -> JSON.parseObject(value.toString())
    is String -> if (value.trim().startsWith("{")) runCatching { JSON.parseObject(value) as Map<String, Any?> }.getOrNull() else null
    else -> null
}

/**
 * Turns a list, an org.json array or an array into a list. Anything else, including null or a JSON
 * string, gives an empty list.
 */
private fun asList(value: Any?): List<Any?> = when (value) {
    is List<*> -> value
    is org.json.JSONArray -> JSON.parseArray(value.toString())
    is Array<*> -> value.toList()
    else -> emptyList()
}

/**
 * Whole numbers of non-floating types print without a decimal part, so Integer 5 gives "5" while
 * Double 5.0 stays "5.0".
 */
private fun asString(value: Any?): String = when (value) {
    // null becomes "", which is why missing keys read as blank throughout.
    null -> ""
    is Number -> if (value.toDouble() % 1.0 == 0.0 && value !is Double && value !is Float) value.toLong().toString() else value.toString()
    else -> value.toString()
}

/**
 * Numbers are truncated, and strings are trimmed and parsed as decimals: "12.9" gives 12, " 7 "
 * gives 7, and "abc" or null gives 0.
 */
private fun asLong(value: Any?): Long = when (value) {
    is Number -> value.toLong()
    else -> value?.toString()?.trim()?.toDoubleOrNull()?.toLong() ?: 0L
}

/**
 * Text must be exactly "true" or "1" after trimming, so "TRUE" gives false. Numbers are truncated
 * to Int first, so 0.5 gives false.
 */
private fun asBoolean(value: Any?): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value.trim() == "true" || value.trim() == "1"
    else -> false
}
