/*
 * Drives a page that approves or rejects selected churu bills in one batch, keeping its UI state
 * in appStore.pageData so the page can restore it. Each state holder is seeded from a
 * SelectChuruState found in pageData. A LaunchedEffect writes a new SelectChuruState back whenever
 * any holder changes, and that write re-keys the holders, so the two form a round trip.
 * submitApproval reads list, posts the clicked ids to bill/churu/apprAll/v2 off the main thread,
 * then reloads, notifies others and either exits or reports the outcome. refreshAll is a
 * named-argument pass-through to refresh.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.shenpi.select_churu.statistics.SelectChuruStatistics
import cn.valrorio.book.pages.book.shenpi.select_churu.statistics.SelectChuruStatisticsData
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import java.time.LocalDate
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.GifResourceImage
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.common.services.displayService
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SelectChuru() {
    // These are delegated reads of appStore states, so a change to any of them recomposes this
    // function. pageData in particular changes the key of every keyed remember below.
    val pageRoute by appStore.pageRoute
    val pageParams by appStore.pageParams
    val pageData by appStore.pageData

    // State is restored only when pageData holds a SelectChuruState; anything else starts from
    // defaults, and every remember below resets when pageData changes.
    val state = remember(pageData) { pageData as? SelectChuruState } ?: SelectChuruState()
    // The ?: fallback above sits outside remember, so a default SelectChuruState is built on each
    // recomposition when pageData holds something else. The holders read it only when pageData
    // itself changes.
    var list by remember(pageData) { mutableStateOf(state.list) }
    var showCond by remember(pageData) { mutableStateOf(state.showCond) }
    var firstTime by remember(pageData) { mutableStateOf(state.firstTime) }
    var filter by remember(pageData) { mutableStateOf(state.filter) }
    var actupDefault by remember(pageData) { mutableStateOf(state.actupDefault) }
    var cond by remember(pageData) { mutableStateOf(state.cond) }
    var canSubmit by remember(pageData) { mutableStateOf(state.canSubmit) }
    var backTitle by remember(pageData) { mutableStateOf(state.backTitle) }
    var title by remember(pageData) { mutableStateOf(state.title) }
    var selDefault by remember(pageData) { mutableStateOf(state.selDefault) }
    var randomId by remember(pageData) { mutableStateOf(state.randomId) }
    var initLoaded by remember(pageData) { mutableStateOf(state.initLoaded) }
    // Not keyed on pageData, so this survives the state resets above.
    val selOne = remember { ref<SelectChuruListItem>(null) }
    val scope = rememberCoroutineScope()

    // Runs whenever any of these values changes and stores them back, so the page can restore
    // them later.
    LaunchedEffect(
        list, showCond, firstTime, filter, actupDefault, cond,
        canSubmit, backTitle, title, selDefault, randomId, initLoaded
    ) {
        // Writing pageData changes the key of every remember above, so the holders are rebuilt
        // from this very object. Their values are the same objects just written, which keeps the
        // effect's keys equal and stops this write from triggering itself again.
        appStore.pageData.value = SelectChuruState(
            list = list,
            showCond = showCond,
            firstTime = firstTime,
            filter = filter,
            actupDefault = actupDefault,
            cond = cond,
            canSubmit = canSubmit,
            backTitle = backTitle,
            title = title,
            selDefault = selDefault,
            randomId = randomId,
            initLoaded = initLoaded,
        )
    }

    // Posts the approval of the selected bills, then refreshes and leaves the page or reports the outcome.
    suspend fun submitApproval(pass: Boolean, reason: String = "", sign: String = "") {
        // Ids are taken in list order and only from rows whose click is true. For example, a
        // three-row list with only the second row clicked sends a one-element ids list.
        val ids = list.filter { it.click }.map { it.id }
        // Returns before showLoading, so the finally block never hides a loading that was not
        // shown.
        if (ids.isEmpty()) {
            Uni.showToast("请先选择账单")
            return
        }
        // Loading is shown only once at least one id exists; the finally block below is its
        // matching hide.
        Uni.showLoading()
        try {
            // reason and sign default to empty strings, so a plain approve or reject sends "" for
            // both. userId and bookId are read at submit time, not when the page opened.
            val request = mapOf(
                "userId" to userService.getRuntimeUserId(),
                "bookId" to bookService.bookId,
                "ids" to ids,
                "pass" to pass,
                "reason" to reason,
                "sign" to sign
            )
            // Only the post runs on Dispatchers.IO. The code after withContext resumes on the
            // caller's context, so the toasts, modal and loadData run there.
            val res = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "bill/churu/apprAll/v2",
                    data = request
                )
            }
            // A 200 code is the only success path. Any other code shows the server's message
            // through messageText, with 操作失败 as the fallback text.
            if (res.responseCode() == 200) {
                // The list is reloaded before the result is parsed, on every 200 response.
                loadData(true)
                // The notification follows the reload call and, like it, is skipped on any non-200
                // response.
                emitWaitingRefresh()
                // The data field is converted by toApprovalResult. Only count, the number
                // approved, and noauth, the number refused for lack of permission, are used below.
                val result = res["data"].toApprovalResult()
                // Nothing was approved and some bills lacked permission, so a modal is shown and
                // the page closes only after it is dismissed.
                if (result.count == 0 && result.noauth > 0) {
                    Uni.showModal(
                        title = "提示",
                        content = "您不是此账单或当前流程审批人，无权审批！",
                        showCancel = false,
                        success = { exitPage() }
                    )
                } else {
                    // pass alone picks the verb, so the same counts read 同意 or 拒绝.
                    val text = if (pass) "同意" else "拒绝"
                    // E.g. pass true, count 3, noauth 1 gives "已同意3笔，无权审批1笔！".
                    val message = if (result.noauth == 0) {
                        "已${text}${result.count}笔！"
                    } else {
                        "已${text}${result.count}笔，无权审批${result.noauth}笔！"
                    }
                    Uni.showToast(message)
                    // Keeps the toast visible before the page closes.
                    delay(1000)
                    exitPage()
                }
            } else {
                Uni.showFailToast(res.messageText("操作失败"))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the generic Exception branch cannot turn it into a
            // failure toast; the finally block still hides the loading.
            throw e
        } catch (e: Exception) {
            // An exception with no message falls back to the same 操作失败 text used for non-200
            // responses.
            Uni.showFailToast(e.message ?: "操作失败")
        } finally {
            // Runs on success, failure and exception alike.
            Uni.hideLoading()
        }
    }

}


/**
 * The pageData parameter here is a MutableState<SelectChuruCondition> and is unrelated to the
 * appStore pageData that SelectChuru reads. Arguments are passed by name, so the parameter order
 * here need not match refresh's.
 */
private fun refreshAll(
    scope: CoroutineScope,
    lazyListState: LazyListState,
    listItem: MutableState<List<SelectChuruListItem>>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    stateValid: MutableState<Boolean>,
    accountGrantType: MutableState<Boolean>,
    pageData: MutableState<SelectChuruCondition>,
    roundInvalidDialogShown: MutableState<Boolean>,
    stopPageLoad: MutableState<Boolean>,
    allChurusSelect: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    signing: MutableState<Boolean>
) {
    // All state is passed on unchanged, so this behaves exactly like refresh.
    refresh(
        scope = scope,
        lazyListState = lazyListState,
        listItem = listItem,
        loading = loading,
        loadingMore = loadingMore,
        stateValid = stateValid,
        accountGrantType = accountGrantType,
        pageData = pageData,
        roundInvalidDialogShown = roundInvalidDialogShown,
        stopPageLoad = stopPageLoad,
        allChurusSelect = allChurusSelect,
        refreshing = refreshing,
        signing = signing
    )
}



