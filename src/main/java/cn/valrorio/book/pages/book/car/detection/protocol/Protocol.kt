/*
 * Shows a scrollable disclaimer with "disagree" and "agree" buttons, records the user's choice on
 * the server, and then either leaves the page or replaces it with the detection report route. The
 * page entry reads billId and bookId from the route params into a remembered route state and
 * leaves at once when either is missing or not positive. Each button click launches a coroutine
 * that sets a shared submitting flag, posts the status through setProtocolStatus, and clears the
 * flag in a finally block. Content, footer and button composables only draw and forward clicks.
 */
package cn.valrorio.book.pages.book.car.detection.protocol

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

private const val PROTOCOL_TITLE = "鸿远通独立第三方车况检测系统免责声明"

/**
 * Relative endpoint passed to the HTTP manager's post; the body carries the runtime user id and
 * the chosen status string.
 */
private const val API_SET_DETECTION_PROTOCOL_STATUS = "bill/set/detectionProtocolStatus"

/**
 * Route that replaces this page after a successful agree, receiving the same params this page was
 * opened with.
 */
private const val ROUTE_DETECTION_REPORT = "pages/book/car/detection/detection-report/detection-report"

/**
 * Each string is drawn as its own paragraph, in list order, below the title.
 */
private val protocolContents = listOf(
    "1. 您即将使用鸿远通独立第三方车况检测系统，您将可以自行检测车况、自行生成车况检测报告。",
    "2. 鸿远通为您提供独立第三方车况检测系统的初衷：是为了帮助您提高内部工作效率和工作质量，提高客户服务体验和专业形象，提高内部成员的专业能力和专业素养。",
    "3. 禁止使用鸿远通独立第三方车况检测系统对外进行非法检测、非法经营。",
    "4. 本系统仅作为您检测车况的辅助性检测工具，您同意在收车或销售等经营过程中因使用鸿远通独立第三方车况检测系统而产生的纠纷及损失（包括但不限于销售纠纷、检测失误、检测错误、美化检测结果、虚假承诺等）与鸿远通无关，您自行承担其全部损失与责任。",
)

/**
 * Holds both ids parsed through asLong together with a copy of the whole param map, so the report
 * route gets every param it was given and not only the two ids.
 */
private data class DetectionProtocolRouteState(
    val billId: Long,
    val bookId: Long,
    val routeParams: Map<String, Any?>,
) {
    // Both ids must be positive; a missing, non-numeric or zero id parses to 0 and makes the state
    // invalid, for example billId "abc" with bookId 5.
    val valid: Boolean
        get() = billId > 0L && bookId > 0L
}

/**
 * Protocol and ProtocolPage pass no onReplace, so the page's default makes a successful agree call
 * onNavigate instead.
 */
@Composable
fun Protocol(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarDetectionProtocolProtocolPage(params, onBack, onNavigate)
}

@Composable
fun ProtocolPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarDetectionProtocolProtocolPage(params, onBack, onNavigate)
}

/**
 * This is the only entry that forwards a separate onReplace; when none is given it falls back to
 * onNavigate.
 */
@Composable
fun CashbookCarDetectionProtocolPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onReplace: (String, Map<String, Any?>) -> Unit = onNavigate,
) {
    BookCarDetectionProtocolProtocolPage(params, onBack, onNavigate, onReplace)
}

@Composable
fun BookCarDetectionProtocolProtocolPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onReplace: (String, Map<String, Any?>) -> Unit = onNavigate,
) {
    // Remembered so the same logger is kept across recompositions and handed to setProtocolStatus.
    val logger = remember { Logger("DetectionProtocolPage") }
    val scope = rememberCoroutineScope()
    // Coroutines launched from clicks read these delegates when they finish, so they call the
    // newest callbacks even if the caller recomposed during the request.
    val latestOnBack by rememberUpdatedState(onBack)
    val latestOnReplace by rememberUpdatedState(onReplace)
    // Keyed on params and compared as a data class, so the state and the effect below are rebuilt
    // only when the param contents change.
    val routeState = remember(params) { params.toDetectionProtocolRouteState() }
    // Guards against double submission twice: the click handlers return early while it is true,
    // and it disables both buttons through enabled.
    val isSubmitting = remember { mutableStateOf(false) }

    LaunchedEffect(routeState) {
        runCatching {
            withContext(Dispatchers.IO) {
            }
        }
        // An invalid state shows a failure toast and pops the page before any button can be used.
        if (!routeState.valid) {
            Uni.showFailToast("页面参数无效")
            latestOnBack()
        }
    }

    DetectionProtocolContent(
        onBack = latestOnBack,
        enabled = !isSubmitting.value,
        onDisagree = {
            if (isSubmitting.value) return@DetectionProtocolContent
            scope.launch {
                // The flag is set inside the coroutine, so it is raised on the first step of the
                // launched block.
                isSubmitting.value = true
                Uni.showLoading("提交中...")
                // The try/finally hides the loading dialog and clears the flag even when
                // setProtocolStatus throws, so the buttons never stay disabled.
                val success = try {
                    setProtocolStatus(logger, "不同意")
                } finally {
                    Uni.hideLoading()
                    isSubmitting.value = false
                }
                // The report call runs after the flag is cleared, and runCatching keeps any
                // exception it throws from stopping the navigation that follows.
                runCatching {
                    withContext(Dispatchers.IO) {
                        reportProtocolStatusClick("不同意")
                    }
                }
                // Disagree leaves the page whatever the server answered.
                latestOnBack()
            }
        },
        onAgree = {
            if (isSubmitting.value) return@DetectionProtocolContent
            scope.launch {
                isSubmitting.value = true
                Uni.showLoading("提交中...")
                val success = try {
                    setProtocolStatus(logger, "同意")
                } finally {
                    Uni.hideLoading()
                    isSubmitting.value = false
                }
                runCatching {
                    withContext(Dispatchers.IO) {
                        reportProtocolStatusClick("同意")
                    }
                }
                // On a failed save the user stays on the page with the buttons enabled again, so
                // they can retry.
                if (!success) {
                    Uni.showFailToast("协议状态保存失败，请重试")
                    return@launch
                }
                // Replace rather than navigate, so going back from the report does not return to
                // this disclaimer.
                latestOnReplace(ROUTE_DETECTION_REPORT, routeState.routeParams)
            }
        },
    )
}

@Composable
private fun DetectionProtocolContent(
    onBack: () -> Unit,
    enabled: Boolean,
    onDisagree: () -> Unit,
    onAgree: () -> Unit,
) {
    // The outer column splits the screen: the scrolling body takes all the height the footer
    // leaves (weight 1f), so the footer is pinned to the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
    ) {
        NavBar("", onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.color_FFFFFF))
                .verticalScroll(rememberScrollState()),
        ) {
            // Title and paragraph sizes and line heights all pass through
            // getDisplayService().getFontSize before being turned into sp.
            Text(
                text = PROTOCOL_TITLE,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = getDisplayService().getFontSize(28f).sp,
            )
            protocolContents.forEach { paragraph ->
                Text(
                    text = paragraph,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15.dp, end = 15.dp, bottom = 5.dp),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    lineHeight = getDisplayService().getFontSize(24f).sp,
                )
            }
            // Extra blank space after the last paragraph, at the end of the scroll.
            Spacer(modifier = Modifier.height(100.dp))
        }

        DetectionProtocolFooter(
            enabled = enabled,
            onDisagree = onDisagree,
            onAgree = onAgree,
        )
    }
}

@Composable
private fun DetectionProtocolFooter(
    enabled: Boolean,
    onDisagree: () -> Unit,
    onAgree: () -> Unit,
) {
    // Bottom navigation bar inset, read again on each composition of the footer.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
        )
        // The inset is added to the height and also used as bottom padding, so the 54dp button
        // area stays above the navigation bar; with a 24dp inset the row is 78dp tall and the
        // buttons centre in its top 54dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp + bottomInset)
                .padding(start = 20.dp, end = 20.dp, bottom = bottomInset),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both buttons have weight 1f, so they split the width left after the 20dp side
            // paddings and the 10dp gap equally.
            DetectionProtocolButton(
                text = "不同意",
                color = colorResource(id = R.color.color_F68B00),
                modifier = Modifier.weight(1f),
                enabled = enabled,
                onClick = onDisagree,
            )
            Spacer(modifier = Modifier.width(10.dp))
            DetectionProtocolButton(
                text = "同意",
                color = colorResource(id = R.color.color_C40000),
                modifier = Modifier.weight(1f),
                enabled = enabled,
                onClick = onAgree,
            )
        }
    }
}

@Composable
private fun DetectionProtocolButton(
    text: String,
    color: Color,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A 21dp corner radius on a 42dp height rounds the ends into half circles; clickable(enabled)
    // ignores taps while a request is running.
    Row(
        modifier = modifier
            .height(42.dp)
            .background(color, RoundedCornerShape(21.dp))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A non-positive runtime user id returns false without any request, and the agree path then shows
 * its retry toast.
 */
private suspend fun setProtocolStatus(logger: Logger, status: String): Boolean {
    val userId = getUserService().getRuntimeUserId()
    if (userId <= 0L) {
        return false
    }
    // A network or parsing exception is logged with its message, or an empty string when it has
    // none, and becomes false, so callers only see true or false.
    return runCatching {
        withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                API_SET_DETECTION_PROTOCOL_STATUS,
                mapOf(
                    "userId" to userId,
                    "status" to status,
                ),
            )
        }
    }.map {
        it.isProtocolStatusSuccess()
    }.onFailure {
        logger.error("[DetectionProtocolPage] setProtocolStatus error", it.message ?: "")
    }.getOrDefault(false)
}

/**
 * Success when either "status" or "code" parses to 200; {"code": "200"} passes because asLong
 * trims and parses strings, and {"status": 200.0} passes through Number.toLong.
 */
private fun Map<String, Any?>.isProtocolStatusSuccess(): Boolean {
    return this["status"].asLong() == 200L || this["code"].asLong() == 200L
}

/**
 * The copy is a new LinkedHashMap, so it keeps the params' insertion order and is detached from
 * the caller's map object.
 */
private fun Map<String, Any?>.toDetectionProtocolRouteState(): DetectionProtocolRouteState {
    return DetectionProtocolRouteState(
        billId = this["billId"].asLong(),
        bookId = this["bookId"].asLong(),
        routeParams = LinkedHashMap<String, Any?>().also { it.putAll(this) },
    )
}

/**
 * Lenient conversion: a null or JSON null gives default, a number is truncated (12.7 gives 12), a
 * string is trimmed and parsed or else gives default, and a boolean gives 1 or 0.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        null -> default
        JSONObject.NULL -> default
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}
