/*
 * Shows a market screen with a navigation bar and an embedded clue list. The bar's right button
 * leads to either publishing or the user's own clues, and it is blocked until identity
 * verification passes. Four public composables all forward to one private screen. On the first
 * composition for a given `from`, and on every resume after the first, `refreshPage` re-checks the
 * auth flag, reloads the clue count from the server, and bumps a timestamp trigger that
 * `MarketClue` receives as `triggerFetch`. The count, auth flag, trigger and resume counter are
 * remembered state objects handed to plain helper functions, which write to them directly.
 */
package cn.valrorio.discover.pages.discover.market.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.market.market.components.clue.MarketClue
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.responseCode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route paths passed to `onNavigate` with empty params; which one is used depends on the auth
 * check and the loaded clue count.
 */
private const val ID_CARD_ROUTE = "pages/payment/idcard/idcard"
private const val MY_CLUE_ROUTE = "pages/discover/market/my_clue/my_clue"
private const val PUBLISH_ROUTE = "pages/discover/market/publish/publish"

private val MarketRed = Color(0xFFC40000)

private val logger = Logger("DiscoverMarket")

/**
 * Each of the four public entry points forwards its arguments unchanged to `MarketScreen`, so they
 * render the same screen.
 */
@Composable
fun DiscoverMarketPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    MarketScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverMarketMarketPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    MarketScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverMarketMarketMarketPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    MarketScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun MarketPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    MarketScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
private fun MarketScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Unwraps nested navigation params: a map under "data" wins, then a map under "params", else
    // the raw map. For example {"data": {"from": "x"}} yields `from` = "x". The result is
    // recomputed only when `params` changes.
    val pageParams = remember(params) {
        asMap(params["data"]) ?: asMap(params["params"]) ?: params
    }
    val from = pageParams["from"]

    val cluesCount = remember { mutableIntStateOf(0) }
    val isAuth = remember { mutableStateOf(false) }
    val clueRefreshTrigger = remember { mutableLongStateOf(0L) }
    val resumeCount = remember { mutableIntStateOf(0) }

    // Keyed on `from`, so a new value reruns the initial load. A `from` that is neither null nor a
    // String shows a failure toast and calls `onBack` without loading anything.
    LaunchedEffect(from) {
        if (from != null && from !is String) {
            Uni.showFailToast("参数错误")
            onBack()
            return@LaunchedEffect
        }
        refreshPage(
            isAuth = isAuth,
            cluesCount = cluesCount,
            clueRefreshTrigger = clueRefreshTrigger,
            refreshClues = true,
        )
    }

    // Counts ON_RESUME events. From the second one on, it launches a refresh in the composition's
    // scope, and that scope is cancelled when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resumeCount.intValue += 1
                // The first resume is covered by the initial load above
                if (resumeCount.intValue > 1) {
                    scope.launch {
                        refreshPage(
                            isAuth = isAuth,
                            cluesCount = cluesCount,
                            clueRefreshTrigger = clueRefreshTrigger,
                            refreshClues = true,
                        )
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when `lifecycleOwner` changes, stops resumes from
        // triggering refreshes on a screen that is no longer shown.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val root = Modifier
        .fillMaxSize()
        .customKeyboardPan()
        .background(colorResource(id = R.color.color_FFFFFF))

    Column(modifier = root, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NavBar(
            title = "同行求购",
            navBackgroundColor = colorResource(id = R.color.color_FFFFFF),
            titleColor = colorResource(id = R.color.color_333333),
            backIconColor = colorResource(id = R.color.color_333333),
            onBackClick = onBack,
            rightButton = {
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .pressEffectClickable(PressPosition.Right, setOf(PressSide.Left), 15.dp, onClick = {
                            onRightButtonClick(
                                onNavigate = onNavigate,
                                isAuth = isAuth,
                                cluesCount = cluesCount,
                            )
                        }),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label follows the same zero test as `onRightButtonClick`, so the text
                    // always matches the page the button opens.
                    Text(
                        text = if (cluesCount.intValue == 0) "发布求购" else "我的求购",
                        color = MarketRed,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            },
        )
        // `weight(1f)` gives the list whatever height is left below the nav bar, and `maxHeight`
        // passes that measured height to `MarketClue`.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
            MarketClue(
                triggerFetch = clueRefreshTrigger.longValue,
                maxHeight = maxHeight,
                embedded = true,
                onNavigate = onNavigate,
            )
        }
    }
}

/**
 * Auth is re-read at click time rather than taken from the last refresh, so a verification done
 * since then counts. When not authenticated, a modal opens; confirming navigates to the ID card
 * route, and cancelling does nothing.
 */
private fun onRightButtonClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    isAuth: MutableState<Boolean>,
    cluesCount: MutableIntState,
) {
    checkAuthState(isAuth)
    if (!isAuth.value) {
        Uni.showModal(
            title = "提示",
            content = "您暂未实名认证！无法使用该功能",
            cancelText = "取消",
            confirmText = "去认证",
            success = { result ->
                if (result.confirm) {
                    onNavigate(ID_CARD_ROUTE, emptyMap())
                }
            },
        )
        return
    }
    // A count of 0 opens the publish page; any positive count opens the user's clue list.
    val pagePath = if (cluesCount.intValue == 0) {
        PUBLISH_ROUTE
    } else {
        MY_CLUE_ROUTE
    }
    onNavigate(pagePath, emptyMap())
}

/**
 * True only when the runtime user id is positive and either the identity status equals the
 * verified-status label or `hideTrade` is set.
 */
private fun checkAuthState(isAuth: MutableState<Boolean>) {
    val userId = userService.runtimeUserId
    isAuth.value = userId > 0 && (userService.user.identity.status == "已实名" || userService.user.hideTrade)
}

/**
 * Order matters: auth and count are updated before the trigger changes, so the right-button label
 * is already current when `MarketClue` refetches. Both shown callers pass `refreshClues` = true.
 */
private suspend fun refreshPage(
    isAuth: MutableState<Boolean>,
    cluesCount: MutableIntState,
    clueRefreshTrigger: MutableLongState,
    refreshClues: Boolean,
) {
    checkAuthState(isAuth)
    loadCluesCount(cluesCount)
    if (refreshClues) {
        refreshTrigger(clueRefreshTrigger)
    }
}

/**
 * A non-positive user id sets the count to 0 without making a request.
 */
private suspend fun loadCluesCount(cluesCount: MutableIntState) {
    val userId = userService.runtimeUserId
    if (userId <= 0L) {
        cluesCount.intValue = 0
        return
    }
    try {
        // Asks for page 1 with pageSize 1, so the list size signals whether the user has any clue
        // rather than giving a total. The button only needs zero versus non-zero.
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "citywide/get/clues",
                mapOf(
                    "userId" to userId,
                    "myId" to userId,
                    "pinpaiId" to "",
                    "chexiId" to "",
                    "city" to "",
                    "search" to "",
                    "currentPage" to 1,
                    "pageSize" to 1,
                ),
            )
        }
        // A success code reads "list" from the "data" map when present, otherwise from the
        // top-level response. Any other code counts as 0.
        val count = if (isSuccessCode(res.responseCode())) {
            val data = asMap((res["data"])) ?: res
            data["list"].asRecordList().size
        } else {
            0
        }
        cluesCount.intValue = count
    } catch (e: Exception) {
        logger.error("[DiscoverMarket] loadCluesCount error", e.message)
        cluesCount.intValue = 0
    }
}

/**
 * Guarantees the state actually changes, so the keyed fetch reruns even when called twice in the
 * same millisecond. For example, state 1000 with now 1000 becomes 1001.
 */
private fun refreshTrigger(state: MutableLongState) {
    val now = System.currentTimeMillis()
    state.longValue = if (state.longValue == now) now + 1L else now
}

/**
 * The response is treated as successful for either code 200 or code 0.
 */
private fun isSuccessCode(code: Int): Boolean = code == 200 || code == 0
