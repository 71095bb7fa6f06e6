package cn.valrorio.valrorio

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.valrorio.pages.MainPage
import cn.valrorio.valrorio.pages.login.LoginPage
import cn.valrorio.valrorio.pages.login.LoginQuicklyPage
import cn.valrorio.valrorio.pages.login.LoginSafetyPage
import cn.valrorio.common.pages.common.protocol.CommonProtocolPage
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

private val mainActivityLogger = Logger("MainActivity")
private const val HUAWEI_STATUS_BAR_CLICK_ACTION = "com.huawei.intent.action.CLICK_STATUSBAR"
private const val HUAWEI_STATUS_BAR_CLICK_PERMISSION = "huawei.permission.CLICK_STATUSBAR_BROADCAST"
private const val MIN_LAUNCH_OVERLAY_DURATION_MILLIS = 500L

@Composable
private fun AppRouteBlankPage() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
    )
}

@Composable
private fun AppLaunchOverlay() {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            View(context).apply {
                setBackgroundResource(R.drawable.splash)
            }
        },
    )
}

@Composable
private fun AppEntryHost(
    onFirstPageReady: () -> Unit,
) {
    val cachedUserId = remember { StorageUtil.getInstance().userId }
    val scope = rememberCoroutineScope()
    val pages = remember { mutableStateListOf<RenderedAppPage>() }
    var pageIdSeed by remember { mutableStateOf(0L) }

    // Keeps the listener registered for as long as the host stays composed.
    LaunchedEffect(Unit) {
        val subscriptionId = EventUtil.on("auth.reopen.login") {
            scope.launch {
                // pageIdSeed is read and bumped on the main-thread scope, keeping ids increasing
                // even when the event fires from elsewhere.
                replaceRoot(pages, pageIdSeed + 1L, AppPageRoute.Login())
                pageIdSeed += 1L
            }
        }
        try {
            awaitCancellation()
        } finally {
            // Unsubscribes when the host leaves composition; awaitCancellation keeps the
            // subscription alive until then.
            EventUtil.off("auth.reopen.login", subscriptionId)
        }
    }

    // Without a cached user the login page can be shown right away.
    if (pages.isEmpty() && cachedUserId <= 0L) {
        replaceRoot(pages, pageIdSeed + 1L, AppPageRoute.Login())
        pageIdSeed += 1L
    }

    // A failure while resolving always falls back to Login after clearing both runtime users, so
    // no half-hydrated user survives.
    LaunchedEffect(cachedUserId) {
        val route = try {
            if (cachedUserId <= 0L) {
                authService.hydrateRuntimeUser(null)
                AppPageRoute.Login()
            } else {
                // Local user lookup and auto login run off the main thread; only the resulting
                // route is applied back on the composition's dispatcher.
                withContext(Dispatchers.IO) {
                    resolveInitialAppRoute(cachedUserId)
                }
            }
        } catch (error: Exception) {
            mainActivityLogger.error("[MainActivity] resolve initial route failed", error.message)
            authService.hydrateRuntimeUser(null)
            userService.setRuntimeUser(null)
            AppPageRoute.Login()
        }
        replaceRoot(pages, pageIdSeed + 1L, route)
        pageIdSeed += 1L
    }

    // Until a root exists only a blank white page is drawn, and the callbacks and first-page
    // effect below never run.
    if (pages.isEmpty()) {
        AppRouteBlankPage()
        return
    }
    val openProtocol: (Map<String, Any?>) -> Unit = { params ->
        pushRoot(pages, pageIdSeed + 1L, AppPageRoute.Protocol(params))
        pageIdSeed += 1L
    }
    val openLoginQuickly: () -> Unit = {
        pushRoot(pages, pageIdSeed + 1L, AppPageRoute.LoginQuickly)
        pageIdSeed += 1L
    }
    val openLoginSafety: (Long, String?) -> Unit = { userId, password ->
        replaceRoot(
            pages,
            pageIdSeed + 1L,
            AppPageRoute.LoginSafety("login", userId, password.orEmpty().trim()),
        )
        pageIdSeed += 1L
    }
    val replaceLoginWithParams: (Boolean, Boolean, Long) -> Unit = { resetPwd, skipSafetyVerifyOnce, skipSafetyVerifyUserId ->
        replaceRoot(
            pages,
            pageIdSeed + 1L,
            AppPageRoute.Login(resetPwd, skipSafetyVerifyOnce, skipSafetyVerifyUserId),
        )
        pageIdSeed += 1L
    }
    val openLoginFromSafety: (Boolean, Boolean, Long) -> Unit = { resetPwd, skipSafetyVerifyOnce, skipSafetyVerifyUserId ->
        pushRoot(
            pages,
            pageIdSeed + 1L,
            AppPageRoute.Login(resetPwd, skipSafetyVerifyOnce, skipSafetyVerifyUserId),
        )
        pageIdSeed += 1L
    }
    val goBack: () -> Boolean = {
        backRoot(pages)
    }

    // Keyed on the root page id, so this fires once per new root (each replaceRoot issues a fresh
    // id), not on every push; the first firing is what lets the launch overlay be dismissed.
    LaunchedEffect(pages.first().id) {
        onFirstPageReady()
    }

    AppPageRouteHost(
        pages = pages,
        onOpenProtocol = openProtocol,
        onOpenLoginQuickly = openLoginQuickly,
        onOpenLoginSafety = openLoginSafety,
        onReplaceLogin = replaceLoginWithParams,
        onOpenLoginFromSafety = openLoginFromSafety,
        onBack = goBack,
        onClosed = { page ->
            val index = pages.indexOfFirst { it.id == page.id }
            if (index >= 0) {
                pages.removeAt(index)
            }
        },
        onLoginSuccess = {
            val hadLoading = Uni.promptState.value.loading != null
            replaceRoot(pages, pageIdSeed + 1L, AppPageRoute.Main)
            pageIdSeed += 1L
            if (hadLoading) {
                scope.launch {
                    loadAfterLogin()
                }
            }
        },
    )
}

private fun replaceRoot(
    pages: SnapshotStateList<RenderedAppPage>,
    pageId: Long,
    route: AppPageRoute,
) {
    // Replacing clears the whole stack, so any pushed pages (protocol, quick login) are dropped
    // without an exit animation.
    pages.clear()
    pages.add(RenderedAppPage(route = route, id = pageId, animated = false))
}

private fun pushRoot(
    pages: SnapshotStateList<RenderedAppPage>,
    pageId: Long,
    route: AppPageRoute,
) {
    // Pushed pages slide in from the right; ids come from pageIdSeed + 1, so each new page has an
    // id above every earlier one.
    pages.add(RenderedAppPage(route = route, id = pageId, animated = true))
}

private fun backRoot(
    pages: SnapshotStateList<RenderedAppPage>,
): Boolean {
    // The root page is never closed here; returning false lets the caller fall through to default
    // back handling.
    if (pages.size <= 1) {
        return false
    }
    val index = pages.lastIndex
    val page = pages[index]
    // Back is idempotent while a close is in flight: a second press re-marks nothing and still
    // reports handled, so the system back does not also fire.
    if (!page.closing) {
        pages[index] = page.copy(closing = true)
    }
    return true
}

@Composable
private fun AppPageRouteHost(
    pages: List<RenderedAppPage>,
    onOpenProtocol: (Map<String, Any?>) -> Unit,
    onOpenLoginQuickly: () -> Unit,
    onOpenLoginSafety: (Long, String?) -> Unit,
    onReplaceLogin: (Boolean, Boolean, Long) -> Unit,
    onOpenLoginFromSafety: (Boolean, Boolean, Long) -> Unit,
    onBack: () -> Boolean,
    onClosed: (RenderedAppPage) -> Unit,
    onLoginSuccess: () -> Unit,
) {
    val pageBackgroundColor = colorResource(R.color.color_FFFFFF)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackgroundColor),
    ) {
        val pageWidth = constraints.maxWidth
        pages.forEachIndexed { index, page ->
            AppRootPageLayer(
                page = page,
                isTop = index == pages.lastIndex,
                pageWidth = pageWidth,
                pageBackgroundColor = pageBackgroundColor,
                onOpenProtocol = onOpenProtocol,
                onOpenLoginQuickly = onOpenLoginQuickly,
                onOpenLoginSafety = onOpenLoginSafety,
                onReplaceLogin = onReplaceLogin,
                onOpenLoginFromSafety = onOpenLoginFromSafety,
                onBack = onBack,
                onClosed = onClosed,
                onLoginSuccess = onLoginSuccess,
            )
        }
    }
}

@Composable
private fun AppRootPageLayer(
    page: RenderedAppPage,
    isTop: Boolean,
    pageWidth: Int,
    pageBackgroundColor: Color,
    onOpenProtocol: (Map<String, Any?>) -> Unit,
    onOpenLoginQuickly: () -> Unit,
    onOpenLoginSafety: (Long, String?) -> Unit,
    onReplaceLogin: (Boolean, Boolean, Long) -> Unit,
    onOpenLoginFromSafety: (Boolean, Boolean, Long) -> Unit,
    onBack: () -> Boolean,
    onClosed: (RenderedAppPage) -> Unit,
    onLoginSuccess: () -> Unit,
) {
    // Keyed on page.id so a replaced page never inherits the previous page's offset; an animated
    // page starts fully off-screen to the right (offset = pageWidth) and a non-animated one starts
    // at 0.
    val offsetX = remember(page.id) {
        Animatable(if (page.animated) pageWidth.toFloat() else 0f)
    }
    // Restarts when the width changes or closing flips; a rotation mid-slide snaps to the new
    // width and slides in again rather than leaving the page at a stale pixel offset.
    LaunchedEffect(pageWidth, page.closing) {
        if (page.closing) {
            offsetX.animateTo(
                pageWidth.toFloat(),
                animationSpec = tween(durationMillis = 260),
            )
            // Removal happens only after the slide-out finishes, so the page stays composed and
            // visible during its 260 ms exit.
            onClosed(page)
            return@LaunchedEffect
        }
        if (!page.animated) {
            offsetX.snapTo(0f)
            return@LaunchedEffect
        }
        offsetX.snapTo(pageWidth.toFloat())
        offsetX.animateTo(
            0f,
            animationSpec = tween(durationMillis = 260),
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
            .background(pageBackgroundColor),
    ) {
        when (val route = page.route) {
            AppPageRoute.Main -> MainPage()
            is AppPageRoute.Login -> LoginPage(
                onLoginSuccess = onLoginSuccess,
                isTopPage = isTop,
                resetPwd = route.resetPwd,
                skipSafetyVerifyOnce = route.skipSafetyVerifyOnce,
                skipSafetyVerifyUserId = route.skipSafetyVerifyUserId,
                onOpenProtocol = { index -> onOpenProtocol(mapOf("index" to index)) },
                onOpenFastLogin = onOpenLoginQuickly,
                onOpenSafety = onOpenLoginSafety,
                onBack = { onBack() },
            )
            is AppPageRoute.Protocol -> {
                // The back handler is only registered on the top page, so a covered page cannot
                // intercept back presses meant for the one above it.
                if (isTop) {
                    BackHandler {
                        onBack()
                    }
                }
                CommonProtocolPage(
                    params = route.params,
                    onBack = { onBack() },
                    transitionDurationMillis = 260L,
                )
            }
            AppPageRoute.LoginQuickly -> {
                if (isTop) {
                    BackHandler {
                        onBack()
                    }
                }
                LoginQuicklyPage(
                    onBack = { onBack() },
                    onOpenProtocol = onOpenProtocol,
                )
            }
            is AppPageRoute.LoginSafety -> LoginSafetyPage(
                scene = route.scene,
                userId = route.userId,
                password = route.password,
                resetPwd = route.resetPwd,
                onLoginSuccess = onLoginSuccess,
                onOpenLogin = onOpenLoginFromSafety,
            )
        }
    }
}

private suspend fun resolveInitialAppRoute(userId: Long): AppPageRoute {
    val storageUtil = StorageUtil.getInstance()
    if (userId <= 0L) {
        authService.hydrateRuntimeUser(null)
        return AppPageRoute.Login()
    }

    // A cached id with no matching local user clears the stored id, so the next launch starts at
    // Login directly instead of looking it up again.
    val localUser = userService.getLocalUserById(userId)
    if (localUser == null) {
        storageUtil.clearUserId()
        authService.hydrateRuntimeUser(null)
        userService.setRuntimeUser(null)
        return AppPageRoute.Login()
    }

    // Safety verification takes precedence over auto login; the runtime user stays cleared until
    // that page completes.
    if (authService.needLoginSafetyVerify(localUser.commandPwd, localUser.userId)) {
        authService.hydrateRuntimeUser(null)
        userService.setRuntimeUser(null)
        return AppPageRoute.LoginSafety(
            scene = "auto_login",
            userId = localUser.userId,
            password = localUser.commandPwd.orEmpty().trim(),
        )
    }

    // Re-read after the safety check so hydration uses the freshest stored record, falling back to
    // the earlier copy if it disappeared.
    val hydratedUser = userService.getLocalUserById(userId) ?: localUser
    authService.hydrateRuntimeUser(hydratedUser)
    userService.setRuntimeUser(hydratedUser)
    userService.initializeSelection()
    val result = authService.autoLogin()
    // A blocked auto login undoes the hydration above and routes to plain Login rather than Main.
    if (result.verifyBlocked) {
        authService.hydrateRuntimeUser(null)
        userService.setRuntimeUser(null)
        return AppPageRoute.Login()
    }
    return AppPageRoute.Main
}
