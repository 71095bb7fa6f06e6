/*
 * Composes the fapiao preview screen, which shows the selected items as pager pages and offers
 * send, print, mark-invalid and red-invoice actions. Route params are parsed into a route state
 * and a tab list each time params change. currentTabIndex and the pager are kept in step in both
 * directions: from swipes once they settle, and from onPageSettled. Send and print collect input
 * through a modal and call the API in a coroutine wrapped in runCatching. On success they store
 * TIPS and clear PREVIEW, and on failure they show a toast. Leaving the page always sets PREVIEW
 * to false in storage.
 */
package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.common.components.PressSide
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Row
import kotlin.math.abs
import androidx.compose.ui.text.style.TextOverflow
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.displayService
import java.net.URLEncoder
import java.util.Locale
import kotlin.text.Charsets

private const val SEND_FAPIAO_API = "book/fapiao/sendFapiao"
private const val PRINT_FAPIAO_API = "book/fapiao/printFapiao"
private const val CANCEL_FAPIAO_API = "book/fapiao/cancelFapiao"
/**
 * Holds the same path that openNewInvoice passes as a literal.
 */
private const val EDIT_ROUTE: String = "pages/book/fapiao/edit/edit"

@Composable
fun BookFapiaoSelectListPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val routeState = remember { mutableStateOf(SelectListRouteState()) }
    val tabList = remember { mutableStateOf<List<SelectListFapiaoItem>>(emptyList()) }
    // pageCount is a lambda, so the pager reads the current tab count each time and follows
    // replacements of tabList without being recreated.
    val pagerState = rememberPagerState(pageCount = { tabList.value.size })
    val currentTabIndex = remember { mutableIntStateOf(0) }
    // Default title until applyCurrent runs.
    val navTitle = remember { mutableStateOf("选择发票") }

    // 切换当前 tab 并刷新标题
    fun applyCurrent(index: Int) {
        currentTabIndex.intValue = index
        // The title depends on all tabs, not just the selected one: it is the fapiao title only if
        // every tab has type "fapiao", and an empty list also passes all, so it gets that title
        // too.
        navTitle.value = if (tabList.value.all { it.type == "fapiao" }) "预览发票" else "预览"
    }

    // Falls back to a blank item of the route's type when the index is out of range, e.g. before
    // the tabs load, so current is never null.
    val current = tabList.value.getOrNull(currentTabIndex.intValue)
        ?: SelectListFapiaoItem(type = routeState.value.type)

    // params 变化即重建
    LaunchedEffect(params) {
        val rs = params.toSelectListRouteState()
        val inited = rs.list.rebuildSelectListTabs()
        routeState.value = rs
        tabList.value = inited
        // Resets the index even for an empty list; the scroll only runs when a page 0 exists.
        applyCurrent(0)
        if (inited.isNotEmpty()) pagerState.scrollToPage(0)
    }

    // pager settle → 对齐当前 tab
    LaunchedEffect(pagerState.isScrollInProgress, pagerState.settledPage, tabList.value.size) {
        val settled = pagerState.settledPage
        // Acts only once scrolling stops on a valid page that differs from the index, so settling
        // on the already current tab does nothing, e.g. settledPage 2 with index 2.
        if (!pagerState.isScrollInProgress &&
            settled in tabList.value.indices &&
            settled != currentTabIndex.intValue
        ) {
            applyCurrent(settled)
        }
    }

    // 非编辑页返回 → 设置 storage `fapiao_storage.preview = false`
    DisposableEffect(Unit) {
        onDispose {
            setStorage(FapiaoStorageKey.PREVIEW, false)
        }
    }

    // Passes the route state through newFapiaoNavParams to the edit page.
    fun openNewInvoice() {
        onNavigate("pages/book/fapiao/edit/edit", newFapiaoNavParams(routeState.value))
    }

    fun onInvalid() {
        val i = currentTabIndex.intValue
        val curItem = tabList.value.getOrNull(i)
        // Only the current tab is marked invalid, with flash turned off and the reason emptied; if
        // the index has no tab, the list stays as it is.
        if (curItem != null) {
            tabList.value = tabList.value.mapIndexed { index, item ->
                if (index == i) {
                    item.copy(invalid = true, flash = false, invalid_reason = "")
                } else item
            }
        }
        // pc/ios 返回上一页
        if (FapiaoDevice.isDesktop || FapiaoDevice.isIos) {
            onBack()
        }
    }

    fun toRedInvoice() {
        // 微信部分开票失败，可转到红冲蓝票
        val typeName = when (current.type) {
            "fapiao" -> "发票"
            "toufu" -> "投诉"
            "invoice" -> "投诉"
            else -> "回单"
        }
        // On confirm, non-fapiao types stop with a toast; typeName is used only in the second
        // modal's text.
        showModal(
            title = "温馨提示",
            content = "微信部分开票失败，可转到红冲蓝票，更多优惠，请联系客服。",
            confirmText = "转红蓝票"
        ) {
            if (current.type != "fapiao") {
                showToast("微信部分开票失败，可转到【红冲蓝票】")
                return@showModal
            }
            // With more than one tab, a second confirmation is shown first, and its confirm sets
            // flash on and invalid off for every tab, turning a null reason into an empty string.
            if (tabList.value.size > 1) {
                showModal(
                    title = "温馨提示",
                    content = "微信部分开票失败，预览多张金额不等发票，转红蓝票会合并成一张投诉" + typeName + "。",
                    confirmText = "转红蓝票"
                ) {
                    val nextList = tabList.value.map {
                        it.copy(
                            flash = true,
                            invalid = false,
                            invalid_reason = it.invalid_reason ?: ""
                        )
                    }
                    tabList.value = nextList
                    // Last tab whose pc_failed is not true, with null counting as not failed; -1
                    // when there is none, which is mapped to page 0 below.
                    val latest = findLastIndex(nextList) { it.pc_failed != true }
                    scope.launch {
                        pagerState.scrollToPage(if (latest < 0) 0 else latest)
                    }
                    scope.launch { delay(250) }
                }
                return@showModal
            }
            // With a single tab, only the current tab is changed, and then the pager animates back
            // to it.
            val nextList = tabList.value.mapIndexed { idx, it ->
                if (idx == currentTabIndex.intValue) {
                    it.copy(flash = true, invalid = false, invalid_reason = it.invalid_reason ?: "")
                } else it
            }
            tabList.value = nextList
            scope.launch {
                pagerState.animateScrollToPage(currentTabIndex.intValue)
            }
        }
    }

    fun onSend() {
        // 发送
        showModal(
            title = "温馨提示",
            editable = true,
            inputPlaceholderText = "输入通知邮箱，请提前与装车方沟通，需邮箱地址正确并有效",
            confirmText = "开票发送"
        ) { res ->
            val em = res["text"].orEmpty().trim()
            if (em.isEmpty()) {
                showToast("请输入邮箱")
                return@showModal
            }
            // Checked after the empty test, so an empty entry gets its own message instead of the
            // format message.
            if (!emailRegex.matches(em)) {
                showToast("请输入正确的邮箱地址")
                return@showModal
            }
            showLoading()
            scope.launch {
                runCatching {
                    sendFapiao(
                        FapiaoApiService,
                        mapOf("list" to routeState.value.list, "email" to em)
                    )
                }.onSuccess {
                    setStorage(FapiaoStorageKey.TIPS, true)
                    showToast("已发送")
                    setStorage(FapiaoStorageKey.PREVIEW, false)
                }.onFailure { e ->
                    if (e is IllegalStateException && (FapiaoDevice.isDesktop || FapiaoDevice.isIos)) {
                        return@onFailure
                    }
                    // A throwable that is not an Exception is wrapped by its message, and a
                    // missing message becomes an empty string.
                    val ex = if (e is Exception) e else Exception(e.message ?: "")
                    showToast(showExc(ex, "发送失败"))
                }
            }
        }
    }

    // The modal is prefilled with the plate number saved in storage, or empty if none is saved;
    // the confirmed text is sent as plate_number as is.
    fun onPrint() {
        // 打印
        showModal(
            title = "打印发票",
            editable = true,
            inputPlaceholderText = "输入打印机编号",
            inputValue = getStorage<String>(FapiaoStorageKey.PLATE_NUMBER).orEmpty()
        ) { res ->
            showLoading()
            // Same success and failure handling as send, with its own messages.
            scope.launch {
                runCatching {
                    printFapiao(
                        FapiaoApiService,
                        it = mapOf(
                            "list" to routeState.value.list,
                            "plate_number" to res["text"].orEmpty()
                        )
                    )
                }.onSuccess {
                    setStorage(FapiaoStorageKey.TIPS, true)
                    showToast("执行打印成功，具体开票结果请在微信中查看")
                    setStorage(FapiaoStorageKey.PREVIEW, false)
                }.onFailure { e ->
                    if (e is IllegalStateException && (FapiaoDevice.isDesktop || FapiaoDevice.isIos)) {
                        return@onFailure
                    }
                    val ex = if (e is Exception) e else Exception(e.message ?: "")
                    showToast(showExc(ex, "打印失败"))
                }
            }
        }
    }

    // showBottomAction is recomputed from current on every recomposition; onPageSettled sets the
    // index first and then animates the pager to that page.
    FapiaoSelectListContent(
        title = navTitle.value,
        list = tabList.value,
        index = currentTabIndex.intValue,
        item = current,
        showBottomAction = showBottomAction(current),
        pagerState = pagerState,
        onBack = onBack,
        onNewInvoice = ::openNewInvoice,
        onPageSettled = { targetIndex ->
            applyCurrent(targetIndex)
            scope.launch {
                pagerState.animateScrollToPage(targetIndex)
            }
        },
        onInvalid = ::onInvalid,
        onRedInvoice = ::toRedInvoice,
        onSend = ::onSend,
        onPrint = ::onPrint
    )
}


private val emailRegex = "^\\w+([-.+]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\$".toRegex()

/**
 * 新开发票按钮需收紧的按压边。
 */
private val newInvoiceButtonTightSides: Set<PressSide> = setOf(PressSide.Left)


/**
 * Logger tagged "FapiaoList", private to this file.
 */
private val listLogger = Logger("FapiaoList")

