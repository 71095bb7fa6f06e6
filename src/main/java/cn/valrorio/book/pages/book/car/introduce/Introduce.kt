/*
 * Shows an editor for a book's custom vehicle introduction, loading the saved text from the server
 * once per set of route params and posting it back on save. The public composable entry points all
 * delegate to one page, which resolves the book id from the route params and the user id from
 * userService, then starts loadIntroduce on first composition. The three save triggers (the nav
 * button, the unsaved-changes prompt and the bottom bar) all go through saveIntroduce. Both
 * network helpers run on the page's coroutine scope and wrap an IO-dispatched POST in a loading
 * overlay. They treat a code of 200, read from "code" or else from "status", as success, and the
 * text is capped at MAX_INTRODUCE_LENGTH on every edit.
 */
package cn.valrorio.book.pages.book.car.introduce

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.core.services.httpManager
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * loadIntroduce posts userId and accountBookId here and reads the text from the reply's "data"
 * field.
 */
private const val API_GET_CUSTOM_INTRODUCE = "accountBook/get/customIntroduce"

/**
 * saveIntroduce posts to this endpoint, sending the edited text under "customIntroduce" along with
 * the ids.
 */
private const val API_SET_CUSTOM_INTRODUCE = "accountBook/set/customIntroduce"

/**
 * take() truncates rather than rejects, so pasting 2500 characters keeps the first 2000; the cap
 * is applied in both edit callbacks and shown in the counter.
 */
private const val MAX_INTRODUCE_LENGTH = 2000

private val logger = Logger("BookCarIntroduce")

/**
 * Route entry point that forwards params and callbacks unchanged, leaving the page's modifier at
 * its default.
 */
@Composable
fun Introduce(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarIntroduceIntroducePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Same delegation as Introduce, exposed under another name.
 */
@Composable
fun IntroducePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarIntroduceIntroducePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * A third entry point with identical delegation.
 */
@Composable
fun CarIntroducePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarIntroduceIntroducePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Text and load flag are remembered with params as the key, so a new params value resets both and
 * triggers a fresh load.
 */
@Composable
fun BookCarIntroduceIntroducePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The save coroutine calls back after a delay; reading this State then invokes the newest
    // onBack rather than the one captured at launch.
    val latestOnBack = rememberUpdatedState(onBack)
    val scope = rememberCoroutineScope()
    // Recomputed only when params changes by equality; it falls back to the current book when the
    // params carry no positive id.
    val routeState = remember(params) { toIntroduceRouteState(params) }
    var introduceText by remember(params) { mutableStateOf("") }
    // Set before the request starts, so the effect below fetches once per params value rather than
    // again on recomposition.
    var hasLoaded by remember(params) { mutableStateOf(false) }

    // loadIntroduce only launches into the page scope and returns, so the request is cancelled
    // when the page leaves composition, not when this effect restarts.
    LaunchedEffect(routeState) {
        if (!hasLoaded) {
            hasLoaded = true
            loadIntroduce(routeState, scope) { introduceText = it }
        }
    }

    // The resulting flag drives both the prompt block below and NavBar's unsaved-changes
    // confirmation.
    val isDirty = rememberHasUnsavedChanges(
        introduceText,
        hasLoaded,
        routeState
    )
    // A block is raised under the "car-introduce" owner whenever isDirty is true, with the editing
    // reason string attached.
    val introduceBlockOwner = rememberPromptBlockOwner("car-introduce")
    PromptBlockEffect(
        owner = introduceBlockOwner,
        blocked = isDirty,
        reason = "车辆介绍编辑中"
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // Every save path passes the introduceText of the current composition, plus latestOnBack
        // so that a successful save navigates back.
        NavBar(
            title = routeState.pageTitle,
            onBackClick = latestOnBack.value,
            rightButton = {
                IntroduceNavSaveButton(
                    onClick = {
                        saveIntroduce(routeState, scope, introduceText, latestOnBack)
                    }
                )
            },
            confirmUnsavedChanges = isDirty,
            onSaveUnsavedChanges = {
                saveIntroduce(routeState, scope, introduceText, latestOnBack)
            }
        )
        // weight(1f) gives the editor all the height left between the nav bar and the bottom save
        // bar.
        IntroduceEditorPane(
            text = introduceText,
            onTextChange = { introduceText = it.take(MAX_INTRODUCE_LENGTH) },
            modifier = Modifier.weight(1f)
        )
        IntroduceBottomSaveBar(
            onClick = {
                saveIntroduce(routeState, scope, introduceText, latestOnBack)
            }
        )
    }
}

/**
 * Text-only save action placed in NavBar's right slot, with a 44dp tap height.
 */
@Composable
private fun IntroduceNavSaveButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(44.dp)
            .padding(horizontal = 8.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "保存",
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Scrollable editor: a grey rounded box at least 250dp tall holds the field, and a length counter
 * sits below it.
 */
@Composable
private fun IntroduceEditorPane(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .verticalScroll(rememberScrollState())
            .padding(15.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 250.dp)
                .background(
                    color = colorResource(R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 8.dp, vertical = 8.dp)
        ) {
            // onValueChange truncates as well, so the parent never receives more than
            // MAX_INTRODUCE_LENGTH characters.
            BasicTextField(
                value = text,
                onValueChange = { onTextChange(it.take(MAX_INTRODUCE_LENGTH)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 234.dp),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(15f).sp,
                    lineHeight = displayService.getFontSize(22f).sp
                ),
                cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
                decorationBox = { innerTextField ->
                    if (text.isBlank()) {
                        // The placeholder shows while the text is blank, including whitespace-only
                        // text, and is drawn before innerTextField so the cursor renders over it.
                        Text(
                            text = "自定义车辆介绍...",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(15f).sp
                        )
                    }
                    innerTextField()
                }
            )
        }
        // Counts UTF-16 chars, e.g. "37/2000", which matches what take() limits.
        Text(
            text = "${text.length}/$MAX_INTRODUCE_LENGTH",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.End
        )
    }
}

@Composable
private fun IntroduceBottomSaveBar(onClick: () -> Unit) {
    val lineColor = colorResource(R.color.color_DCDCDC)
    // Background and divider come before navigationBarsPadding, so they also cover the inset; the
    // 54dp height applies inside it, making the bar 54dp plus the navigation bar inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            // thin divider along the top edge
            .drawBehind {
                // Centring the line at half the stroke width keeps the whole 0.5dp stroke inside
                // the top edge; at density 2 the stroke is 1px and y is 0.5px.
                val strokeWidth = 0.5.dp.toPx()
                val y = strokeWidth / 2f
                drawLine(
                    color = lineColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth
                )
            }
            .navigationBarsPadding()
            .height(54.dp)
            .padding(start = 25.dp, top = 6.dp, end = 25.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 21dp radius is half of the 42dp height, which gives fully rounded ends.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(
                    color = colorResource(R.color.color_C40000),
                    shape = RoundedCornerShape(21.dp)
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "保存",
                color = colorResource(R.color.color_FFFFFF),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Returns at once after launching the fetch; when either id is unresolved it clears the text and
 * sends no request.
 */
private fun loadIntroduce(
    state: IntroduceRouteState,
    scope: CoroutineScope,
    setText: (String) -> Unit
) {
    val userId = currentUserId()
    // Ids of 0 or below count as unresolved, because asIntroduceLong returns 0 for missing or
    // unparseable values.
    if (userId <= 0L || state.bookId <= 0L) {
        setText("")
        return
    }
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            // The POST runs off the main thread, and the rest of the coroutine resumes on the
            // scope's dispatcher.
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(API_GET_CUSTOM_INTRODUCE, mutableMapOf(
                    "userId" to userId,
                    "accountBookId" to state.bookId
                ))
            }
            Uni.hideLoading()
            if (responseCode(response) == 200) {
                // A non-200 reply leaves the current text as it is; a "data" value that is a map
                // or list becomes "".
                setText(asIntroduceString(response["data"]))
            } else {
                Uni.showFailToast(responseMessage(response, "加载失败"))
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            // Any other failure is logged with its message and shown as a generic network toast.
            Uni.hideLoading()
            logger.error("[CarIntroducePage] get custom introduce failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Sends the text exactly as given, then on success shows a toast and goes back after one second.
 */
internal fun saveIntroduce(
    state: IntroduceRouteState,
    scope: CoroutineScope,
    introduceText: String,
    latestOnBack: State<() -> Unit>
) {
    val userId = currentUserId()
    // Unlike loading, a missing id here shows an error toast instead of failing silently.
    if (userId <= 0L || state.bookId <= 0L) {
        Uni.showFailToast("保存参数异常")
        return
    }
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(API_SET_CUSTOM_INTRODUCE, mutableMapOf(
                    "userId" to userId,
                    "accountBookId" to state.bookId,
                    "customIntroduce" to introduceText
                ))
            }
            Uni.hideLoading()
            if (responseCode(response) == 200) {
                Uni.showSuccessToast("保存成功")
                // The delay gives the success toast time to be seen; if the page scope is
                // cancelled during it, the back call never runs.
                delay(1000)
                latestOnBack.value.invoke()
            } else {
                Uni.showFailToast(responseMessage(response, "保存失败"))
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[CarIntroducePage] set custom introduce failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * A missing or non-numeric userId becomes 0, which both network helpers treat as no user.
 */
private fun currentUserId(): Long = asIntroduceLong(userService.user.userId)

/**
 * Route data is read from a "data" map, else a "params" map, else the params map itself; nested
 * maps may arrive as a Map, a JSONObject or a JSON string.
 */
private fun toIntroduceRouteState(params: Map<String, Any?>): IntroduceRouteState {
    val data = asIntroduceMap(params["data"])
        ?: asIntroduceMap(params["params"])
        ?: params
    // Only 1 survives as 1; a missing value, "2" or anything else becomes 0.
    val routeIndex = asIntroduceInt(data["index"])
    val book = asIntroduceMap(data["book"])
    // Precedence is data.bookId > 0, then book.bookId > 0, then the current book; for example
    // {"bookId":"0","book":{"bookId":12}} resolves to 12.
    val bookId = asIntroduceLong(data["bookId"]).takeIf { it > 0L }
        ?: asIntroduceLong(book?.get("bookId")).takeIf { it > 0L }
        ?: bookManagerService.getCurrentBookId()
    return IntroduceRouteState(
        index = if (routeIndex == 1) 1 else 0,
        bookId = bookId
    )
}

/**
 * A missing or unparseable "code" falls back to "status": {"status":200} gives 200, while
 * {"code":"500","status":200} gives 500.
 */
private fun responseCode(map: Map<String, Any?>): Int {
    return asIntroduceInt(map["code"], asIntroduceInt(map["status"]))
}

private fun responseMessage(map: Map<String, Any?>, defaultValue: String): String {
    return asIntroduceString(map["msg"], defaultValue)
}

/**
 * Normalises keys to String; JSONObject.NULL counts as absent, and strings are parsed as JSON
 * objects.
 */
private fun asIntroduceMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) return null
    if (value is Map<*, *>) {
        // If two keys stringify to the same text, associate keeps the later entry.
        return value.entries.associate { it.key.toString() to it.value }
    }
    if (value is JSONObject) {
        val result = linkedMapOf<String, Any?>()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // opt keeps nested JSONObject or JSONArray values unconverted; nested maps are
            // converted only when read through this helper again.
            result[key] = value.opt(key)
        }
        return result
    }
    if (value is String) {
        // runCatching turns a parse error into null, so text that isn't a JSON object yields no
        // map.
        return runCatching { asIntroduceMap(JSONObject(value.trim())) }.getOrNull()
    }
    return null
}

/**
 * Numbers and booleans are stringified (5 becomes "5", true becomes "true"); any other type gets
 * the default.
 */
private fun asIntroduceString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Strings are parsed as Double and then truncated, so "12.9" gives 12 and "abc" gives the default;
 * JSONObject.NULL also falls to the default.
 */
private fun asIntroduceLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Follows the same rules as asIntroduceLong but converts with toInt.
 */
private fun asIntroduceInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}
