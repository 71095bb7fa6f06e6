/*
 * Hosts the app's single activity: it gates startup behind privacy consent, forwards foreground
 * and background transitions to shared services, and hands permission and activity results to
 * services in a fixed order. The Compose content shows either a consent gate or an in-memory page
 * stack. That stack's root is chosen from the cached user id, and a splash overlay stays on top
 * until the first page is ready. Pages live in a SnapshotStateList of RenderedAppPage entries that
 * replaceRoot, pushRoot and backRoot change. Each page layer animates its own horizontal offset
 * and reports through onClosed when a closing slide ends. Most lifecycle work runs only while
 * isConsentRuntimeReady holds.
 */
package cn.valrorio.valrorio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import cn.valrorio.valrorio.pages.privacy.PrivacyConsentGate
import cn.valrorio.valrorio.ui.theme.AppandroidTheme
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.pages.common.webpage.CommonWebPageActivityResultBridge
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.bluetoothService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.locationService
import cn.valrorio.common.services.ocrService
import cn.valrorio.common.services.pushService
import cn.valrorio.common.services.scanService
import cn.valrorio.common.services.socketService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PermissionPurposeDialog
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.ConfigService
import cn.valrorio.core.services.configService
import cn.valrorio.msg.services.chatAudioPermissionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.valrorio.pages.MainPage
import cn.valrorio.valrorio.pages.login.LoginPage
import cn.valrorio.valrorio.pages.login.LoginQuicklyPage
import cn.valrorio.valrorio.pages.login.LoginSafetyPage
import cn.valrorio.common.pages.common.protocol.CommonProtocolPage
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class MainActivity : FragmentActivity() {
    /**
     * Set in onPause and read-then-cleared in startConsentDependentForegroundWork, so the
     * foreground event fires once per return from background; volatile so a write is visible to
     * whichever thread reads it next.
     */
    @Volatile
    private var resumedFromBackground = false
    /**
     * Keeps registration and unregistration paired, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private var statusBarClickReceiverRegistered = false
    /**
     * Runs syncOnForeground off the main thread; the SupervisorJob keeps one failed launch from
     * cancelling later ones.
     */
    private val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val statusBarClickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        
        // 确保应用内容扩展到整个屏幕（包括手势导航区域）
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        // Switches from the launch theme to the app theme before super.onCreate inflates the
        // window decor.
        setTheme(R.style.Theme_Appandroid)
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Shared helpers reach the activity through this field; onResume and onNewIntent set it
        // again, and onDestroy clears it.
        Uni.currentActivity = this
        // A deep link is handled here only when consent and runtime init are both done; otherwise
        // onPrivacyConsentGranted handles the same intent later.
        if (isConsentRuntimeReady()) {
            handleRuntimeIntent(intent)
        }
        // 初始化 DisplayService：传入当前夜间模式与 context
        displayService.init(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK, applicationContext)

        // 启用 edge-to-edge 模式
        enableEdgeToEdge()

        setContent {
            val displayMode by displayService.isDarkMode().collectAsState()
            // 订阅 Uni 提示状态（loading / modal / actionSheet 等）
            val promptState by Uni.promptState.collectAsState()
            // Read once from the application, then flipped to true locally when the gate's accept
            // succeeds, which recomposes into AppEntryHost without re-reading.
            var hasPrivacyConsent by remember {
                mutableStateOf((application as Entry).hasPrivacyConsent())
            }
            // The launch overlay stays until both entryShown (first page or consent gate ready)
            // and launchFlag (first composition finished) are true.
            var entryShown by remember { mutableStateOf(false) }
            var launchFlag by remember { mutableStateOf(false) }

            LaunchedEffect(Unit) {
                // 首次组合完成后置位，允许撤下启动图
                launchFlag = true
            }

            AppandroidTheme(
                darkTheme = displayMode
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    UniPromptHost {
                        if (hasPrivacyConsent) {
                            AppEntryHost(onFirstPageReady = { entryShown = true })
                        } else {
                            // The first callback marks the entry shown, so the overlay is also
                            // lifted when the consent gate itself is the first screen.
                            PrivacyConsentGate(
                                { entryShown = true },
                                onAccept = {
                                    val granted = (application as Entry).grantPrivacyConsent()
                                    if (granted) {
                                        hasPrivacyConsent = true
                                        // Called after the state flip so pending intent handling
                                        // and foreground work start only once consent is recorded.
                                        onPrivacyConsentGranted()
                                    }
                                    granted
                                },
                                onExit = { finishAffinity() },
                            )
                        }
                    }

                    // 启动图：入口内容已显示且启动标记已置位之前一直覆盖在内容之上
                    if (entryShown && launchFlag) {
                        // 已就绪：不挂启动图
                    } else {
                        AppLaunchOverlay()
                    }
                }

                // True only after consent and while a loading, modal, action sheet, center dialog
                // or upgrade dialog is showing; before consent it is always false.
                val backHandlingEnabled =
                    (promptState.loading != null ||
                            promptState.modal != null ||
                            promptState.actionSheet != null ||
                            promptState.centerActionDialog != null ||
                            promptState.upgradeDialog != null ||
                            !hasPrivacyConsent
                            ) &&
                            hasPrivacyConsent

                // The empty body consumes the back press so it does not reach the activity or the
                // page stack while a prompt is up.
                BackHandler(enabled = backHandlingEnabled) {}
            }
        }
    }

    /**
     * Handles the pending deep link at once, then posts the foreground work to the decor view's
     * queue so it runs after the current callback; the finishing and destroyed check covers the
     * activity closing before the post runs.
     */
    private fun onPrivacyConsentGranted() {
        handleRuntimeIntent(intent)
        window.decorView.post {
            if (!isFinishing && !isDestroyed) {
                startConsentDependentForegroundWork()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Uni.currentActivity = this
        Uni.onResume()
        if (!isConsentRuntimeReady()) {
            return
        }
        // On a normal resume the consent-dependent work starts here; the first resume after
        // accepting consent is instead covered by onPrivacyConsentGranted.
        startConsentDependentForegroundWork()
    }

    /**
     * Shared by onResume and the post-consent path, so every step must tolerate a second call: the
     * receiver flag blocks double registration, and resumedFromBackground is consumed on the first
     * call.
     */
    private fun startConsentDependentForegroundWork() {
        if (!isConsentRuntimeReady()) {
            return
        }

        registerStatusBarClickReceiver()
        ConfigService.setForeground(true)
        authService.startSessionMonitor()
        // Example: onPause sets the flag to true; the next call fires app.foreground with the
        // current time as token and clears the flag, so a repeat call before another pause does
        // not fire again; at first launch the flag is false and nothing fires.
        val justReturnedFromBackground = resumedFromBackground
        resumedFromBackground = false
        // 从后台回到前台时发布 `app.foreground`
        if (justReturnedFromBackground) {
            EventUtil.fire("app.foreground", mapOf("token" to System.currentTimeMillis()))
        }
        lifecycleScope.launch {
            // Runs on the IO scope, so syncOnForeground does not block the resume.
            syncOnForeground(justReturnedFromBackground)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of the activity's intent, such as in
        // onPrivacyConsentGranted, see the latest deep link.
        setIntent(intent)
        Uni.currentActivity = this
        if (!isConsentRuntimeReady()) {
            return
        }
        handleRuntimeIntent(intent)
        // Runs after the deep link is handled, so a pending route is consumed once the new intent
        // is in place.
        systemService.consumePendingBidsRoute()
    }

    override fun onPause() {
        // Unregisters even without consent; the registration flag makes this a no-op when nothing
        // was registered.
        unregisterStatusBarClickReceiver()
        super.onPause()
        if (!isConsentRuntimeReady()) {
            return
        }
        // Marks the next foreground work as a return from background so it fires app.foreground.
        resumedFromBackground = true
        ConfigService.setForeground(false)
        socketService.onAppHide()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Masks to the night bits, matching the value passed to displayService.init in onCreate.
        val uiNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        displayService.onSystemColorModeChanged(uiNightMode)
    }

    /**
     * The purpose dialog is dismissed for every result; the result then goes through the handlers
     * in order, the first one returning true stops the chain, and locationService gets any result
     * no earlier handler claimed, so a request code claimed by two services reaches only the
     * first.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionPurposeDialog.dismiss(this)
        val handledByPush = pushService.onRequestPermissionsResult(requestCode, grantResults)
        if (handledByPush) {
            return
        }
        if (bluetoothService.onRequestPermissionsResult(requestCode, grantResults)) {
            return
        }
        if (scanService.onRequestPermissionsResult(requestCode, grantResults)) {
            return
        }
        if (ocrService.onRequestPermissionsResult(requestCode, grantResults)) {
            return
        }
        if (CommonWebPageActivityResultBridge.onRequestPermissionsResult(requestCode, grantResults)) {
            return
        }
        if (Uni.onRequestPermissionsResult(requestCode, grantResults)) {
            return
        }
        if (chatAudioPermissionService.onRequestPermissionsResult(requestCode, grantResults)) {
            return
        }
        locationService.onRequestPermissionsResult(requestCode, grantResults)
    }

    @Deprecated("Deprecated in Android framework")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (scanService.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        if (ocrService.onActivityResult(requestCode, resultCode)) {
            return
        }
        if (CommonWebPageActivityResultBridge.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        Uni.onActivityResult(requestCode, resultCode, data)
    }

    private fun registerStatusBarClickReceiver() {
        if (statusBarClickReceiverRegistered) {
            return
        }
        // Listens for a status-bar click action, and the permission argument admits only senders
        // that hold the named permission.
        val filter = IntentFilter("com.huawei.intent.action.CLICK_STATUSBAR")
        // From API 33 the call takes an explicit export flag; RECEIVER_EXPORTED lets broadcasts
        // from outside the app arrive, still subject to the sender permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                statusBarClickReceiver,
                filter,
                "huawei.permission.CLICK_STATUSBAR_BROADCAST",
                null,
                RECEIVER_EXPORTED,
            )
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(
                statusBarClickReceiver,
                filter,
                "huawei.permission.CLICK_STATUSBAR_BROADCAST",
                null,
            )
        }
        statusBarClickReceiverRegistered = true
    }

    private fun unregisterStatusBarClickReceiver() {
        if (!statusBarClickReceiverRegistered) {
            return
        }
        unregisterReceiver(statusBarClickReceiver)
        statusBarClickReceiverRegistered = false
    }

    /**
     * Unregisters before super.onDestroy so the receiver is never left attached to a destroyed
     * context.
     */
    override fun onDestroy() {
        unregisterStatusBarClickReceiver()
        super.onDestroy()
        Uni.currentActivity = null
        // configService is told the app is hidden only when the runtime was initialized after
        // consent.
        if (isConsentRuntimeReady()) {
            configService.onAppHide()
        }
    }

    // 回到前台：上报应用上线状态（与 onPause 的 onAppHide 相对）
    private suspend fun syncOnForeground(fromBackground: Boolean) {
        systemService.onAppShow()
    }

    /**
     * A safe cast returns false when the application is not an Entry; both the stored consent and
     * the runtime-initialized flag must be true.
     */
    private fun isConsentRuntimeReady(): Boolean {
        val app = application as? Entry ?: return false
        return app.hasPrivacyConsent() && Entry.runtimeInitialized
    }

    private fun handleRuntimeIntent(intent: Intent?) {
        // A null intent or null data becomes an empty string, and whitespace-only data is trimmed
        // to empty, so neither reaches the system service.
        val deeplink = intent?.dataString.orEmpty().trim()
        if (deeplink.isEmpty()) {
            return
        }
        systemService.handleRuntimeUri(deeplink)
    }
}

/**
 * Used by AppEntryHost to log a failed initial route lookup.
 */
private val mainActivityLogger = Logger("MainActivity")
private const val HUAWEI_STATUS_BAR_CLICK_ACTION = "com.huawei.intent.action.CLICK_STATUSBAR"
private const val HUAWEI_STATUS_BAR_CLICK_PERMISSION = "huawei.permission.CLICK_STATUSBAR_BROADCAST"
private const val MIN_LAUNCH_OVERLAY_DURATION_MILLIS = 500L

/**
 * Shown while the page list is empty, which happens only while a cached user's route is still
 * being resolved.
 */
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
    // Draws the splash drawable as a full-screen View background on top of the Compose content.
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
    // Read once per host composition; keying the route effect on it means the lookup runs once
    // unless the host leaves and re-enters composition.
    val cachedUserId = remember { StorageUtil.getInstance().getUserId() }
    val scope = rememberCoroutineScope()
    val pages = remember { mutableStateListOf<RenderedAppPage>() }
    // Id counter: each change builds the page with seed + 1, then bumps the seed, so ids never
    // repeat; the id keys each layer's remembered Animatable. Example: seed 0 gives a root id 1
    // and seed 1, then a pushed protocol page gets id 2.
    var pageIdSeed by remember { mutableStateOf(0L) }

    // Keeps the listener registered for as long as the host stays composed.
    LaunchedEffect(Unit) {
        // When the event fires, the stack is reset to a fresh Login root, discarding any pushed
        // pages without animation.
        val subscriptionId = EventUtil.on("auth.reopen.login") {
            scope.launch {
                replaceRoot(pages, pageIdSeed + 1L, AppPageRoute.Login())
                pageIdSeed += 1L
            }
        }
        try {
            awaitCancellation()
        } finally {
            EventUtil.off("auth.reopen.login", subscriptionId)
        }
    }

    // Without a cached user the login page can be shown right away.
    if (pages.isEmpty() && cachedUserId <= 0L) {
        // Runs during composition, so a user without a cached id sees Login on the first frame;
        // the guard keeps it to once. The route effect below then replaces it again with another
        // Login, for example id 1 followed by id 2.
        replaceRoot(pages, pageIdSeed + 1L, AppPageRoute.Login())
        pageIdSeed += 1L
    }

    LaunchedEffect(cachedUserId) {
        // CancellationException is rethrown so leaving composition is not logged as a failure; any
        // other error clears the runtime user and falls back to Login.
        val route = try {
            if (cachedUserId <= 0L) {
                authService.hydrateRuntimeUser(null)
                AppPageRoute.Login()
            } else {
                // Route lookup reads storage and runs the automatic login off the main thread.
                withContext(Dispatchers.IO) {
                    resolveInitialAppRoute(cachedUserId)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mainActivityLogger.error("[MainActivity] resolve initial route failed", error.message)
            authService.hydrateRuntimeUser(null)
            userService.setRuntimeUser(null)
            AppPageRoute.Login()
        }
        replaceRoot(pages, pageIdSeed + 1L, route)
        pageIdSeed += 1L
    }

    // Blank white page until a root exists, so nothing is indexed on an empty list below.
    if (pages.isEmpty()) {
        AppRouteBlankPage()
        return
    }
    // Protocol and quick-login pages are pushed with a slide-in above the current page.
    val openProtocol: (Map<String, Any?>) -> Unit = { params ->
        pushRoot(pages, pageIdSeed + 1L, AppPageRoute.Protocol(params))
        pageIdSeed += 1L
    }
    val openLoginQuickly: () -> Unit = {
        pushRoot(pages, pageIdSeed + 1L, AppPageRoute.LoginQuickly)
        pageIdSeed += 1L
    }
    // A null password becomes an empty string and is trimmed, matching how resolveInitialAppRoute
    // builds the auto-login safety route.
    val openLoginSafety: (Long, String?) -> Unit = { userId, password ->
        replaceRoot(
            pages,
            pageIdSeed + 1L,
            AppPageRoute.LoginSafety("login", userId, password.orEmpty().trim()),
        )
        pageIdSeed += 1L
    }
    // Replaces the whole stack with Login; openLoginFromSafety below instead pushes Login over the
    // safety page.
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
    // Returns false when only the root is left, so callers can tell that nothing was popped.
    val goBack: () -> Boolean = {
        backRoot(pages)
    }

    // Keyed on the root's id, so it fires for each new root; setting entryShown to true again is
    // harmless.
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

/**
 * Clears every page and adds the route without animation, so the new root appears at offset 0.
 */
private fun replaceRoot(
    pages: SnapshotStateList<RenderedAppPage>,
    pageId: Long,
    route: AppPageRoute,
) {
    pages.clear()
    pages.add(RenderedAppPage(route = route, id = pageId, animated = false))
}

/**
 * Adds the route on top with animated = true, so its layer starts one page width to the right and
 * slides in.
 */
private fun pushRoot(
    pages: SnapshotStateList<RenderedAppPage>,
    pageId: Long,
    route: AppPageRoute,
) {
    pages.add(RenderedAppPage(route = route, id = pageId, animated = true))
}

/**
 * Only marks the top page as closing; its layer removes it through onClosed after the slide-out. A
 * page already closing is left as is, and true is still returned so the back press stays consumed.
 */
private fun backRoot(
    pages: SnapshotStateList<RenderedAppPage>,
): Boolean {
    if (pages.size <= 1) {
        return false
    }
    val index = pages.lastIndex
    val page = pages[index]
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
        // Width in pixels; layers are drawn in list order, so the last page sits on top and isTop
        // tracks it.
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
    // Keyed on page.id, so the copy made by backRoot, which keeps the id, reuses the same
    // Animatable while a new page gets a fresh one.
    val offsetX = remember(page.id) {
        Animatable(if (page.animated) pageWidth.toFloat() else 0f)
    }
    // Restarts whenever the width or closing flag changes. Example with pageWidth 1080: an
    // animated page snaps to x = 1080 and slides to 0 in 260 ms; when closing it slides back to
    // 1080 and then calls onClosed.
    LaunchedEffect(pageWidth, page.closing) {
        if (page.closing) {
            offsetX.animateTo(
                pageWidth.toFloat(),
                animationSpec = tween(durationMillis = 260),
            )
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
                isActive = isTop,
                resetPwd = route.resetPwd,
                skipSafetyVerifyOnce = route.skipSafetyVerifyOnce,
                skipSafetyVerifyUserId = route.skipSafetyVerifyUserId,
                onOpenProtocol = { index -> onOpenProtocol(mapOf("index" to index)) },
                onOpenLoginQuickly = onOpenLoginQuickly,
                onOpenLoginSafety = onOpenLoginSafety,
                onResetBack = { onBack() },
            )
            is AppPageRoute.Protocol -> {
                // Only the top page registers a handler, so a page underneath never takes a back
                // press meant for the top one.
                if (isTop) {
                    BackHandler {
                        onBack()
                    }
                }
                CommonProtocolPage(
                    params = route.params,
                    onBack = { onBack() },
                    loadDelayMs = 260L,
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
                onGoLogin = onOpenLoginFromSafety,
            )
        }
    }
}

// 登录成功进入首页后撤下登录时的加载提示
private fun loadAfterLogin() {
    Uni.hideLoading()
}

/**
 * Returns Login for an id of zero or less, a missing local user, or a blocked auto-login; returns
 * LoginSafety when the stored password needs extra verification; otherwise returns Main. Every
 * non-Main path clears the runtime user first.
 */
private suspend fun resolveInitialAppRoute(userId: Long): AppPageRoute {
    val storageUtil = StorageUtil.getInstance()
    if (userId <= 0L) {
        authService.hydrateRuntimeUser(null)
        return AppPageRoute.Login()
    }

    val localUser = userService.getLocalUserById(userId)
    if (localUser == null) {
        // The stored id points to no local record, so it is cleared to stop the next launch from
        // looking it up again.
        storageUtil.clearUserId()
        authService.hydrateRuntimeUser(null)
        userService.setRuntimeUser(null)
        return AppPageRoute.Login()
    }

    if (authService.needLoginSafetyVerify(localUser.commandPwd, localUser.userId)) {
        authService.hydrateRuntimeUser(null)
        userService.setRuntimeUser(null)
        return AppPageRoute.LoginSafety(
            scene = "auto_login",
            userId = localUser.userId,
            password = localUser.commandPwd.orEmpty().trim(),
        )
    }

    // Reads the user again after the safety check and falls back to the first read if the record
    // is gone, then hydrates both services before the auto-login uses them.
    val hydratedUser = userService.getLocalUserById(userId) ?: localUser
    authService.hydrateRuntimeUser(hydratedUser)
    userService.setRuntimeUser(hydratedUser)
    userService.initializeSelection()
    val result = authService.autoLogin()
    // A blocked verification undoes the hydration above, so Login starts with no runtime user.
    if (result.verifyBlocked) {
        authService.hydrateRuntimeUser(null)
        userService.setRuntimeUser(null)
        return AppPageRoute.Login()
    }
    return AppPageRoute.Main
}
