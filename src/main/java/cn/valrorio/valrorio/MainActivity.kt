package cn.valrorio.valrorio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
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

class MainActivity : FragmentActivity() {
    @Volatile
    private var resumedFromBackground = false
    private var statusBarClickReceiverRegistered = false
    /**
     * Sync work runs on IO under a SupervisorJob, so one failed launch does not cancel later ones.
     * Nothing cancels this scope.
     */
    private val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val statusBarClickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate so the splash theme can hand over
        // to Theme_Appandroid set below.
        installSplashScreen()
        
        // 确保应用内容扩展到整个屏幕（包括手势导航区域）
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        setTheme(R.style.Theme_Appandroid)
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        Uni.currentActivity = this
        // Deep links are only routed once consent exists and Entry reports the runtime as
        // initialized. Otherwise the intent is handled again from onPrivacyConsentGranted via
        // getIntent().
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
            // Read once per composition lifetime. It is updated only by onAgree when
            // grantPrivacyConsent returns true.
            var hasPrivacyConsent by remember {
                mutableStateOf((application as Entry).hasPrivacyConsent())
            }
            var entryShown by remember { mutableStateOf(false) }
            var launchFlag by remember { mutableStateOf(false) }

            // Keyed on Unit, so it runs once after the first composition. The launch overlay stays
            // until this flag is set and the entry content reports it has been shown.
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
                            AppEntryHost(onContentShown = { entryShown = true })
                        } else {
                            PrivacyConsentGate(
                                { entryShown = true },
                                onAgree = {
                                    val granted = (application as Entry).grantPrivacyConsent()
                                    if (granted) {
                                        hasPrivacyConsent = true
                                        onPrivacyConsentGranted()
                                    }
                                    granted
                                },
                                onNotNow = { finishAffinity() },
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

                // Blocks system back only while privacy consent has been granted and a loading,
                // modal, action sheet, center action dialog or upgrade dialog is showing. The
                // !hasPrivacyConsent term can never make this true, because the whole expression
                // also requires hasPrivacyConsent.
                val backHandlingEnabled =
                    (promptState.loading != null ||
                            promptState.modal != null ||
                            promptState.actionSheet != null ||
                            promptState.centerActionDialog != null ||
                            promptState.upgradeDialog != null ||
                            !hasPrivacyConsent
                            ) &&
                            hasPrivacyConsent

                BackHandler(enabled = backHandlingEnabled) {}
            }
        }
    }

    private fun onPrivacyConsentGranted() {
        handleRuntimeIntent(intent)
        // Posting to the decor view defers the foreground work until the consent UI's current
        // frame has been handled. The isFinishing and isDestroyed check skips it if the user has
        // already left.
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
        startConsentDependentForegroundWork()
    }

    private fun startConsentDependentForegroundWork() {
        if (!isConsentRuntimeReady()) {
            return
        }

        registerStatusBarClickReceiver()
        ConfigService.isForeground = true
        authService.startSessionMonitor()
        // Read and clear the flag before launching the sync, so a second call before the next
        // onPause sees false and does not fire app.foreground again.
        val justReturnedFromBackground = resumedFromBackground
        resumedFromBackground = false
        // 从后台回到前台时发布 `app.foreground`
        if (justReturnedFromBackground) {
            EventUtil.fire("app.foreground", mapOf("token" to System.currentTimeMillis()))
        }
        lifecycleScope.launch {
            syncOnForeground(justReturnedFromBackground)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() current, so a later onPrivacyConsentGranted handles the
        // newest deep link rather than the launch intent.
        setIntent(intent)
        Uni.currentActivity = this
        if (!isConsentRuntimeReady()) {
            return
        }
        handleRuntimeIntent(intent)
        systemService.consumePendingBidsRoute()
    }

    override fun onPause() {
        // The receiver is unregistered before the consent check, so it is always released on pause
        // even when consent is missing. It is registered again on the next foreground start.
        unregisterStatusBarClickReceiver()
        super.onPause()
        if (!isConsentRuntimeReady()) {
            return
        }
        // Set only when consent is ready, so app.foreground fires on the first resume after a
        // pause that happened with a consented, initialized runtime.
        resumedFromBackground = true
        ConfigService.isForeground = false
        socketService.onAppHide()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val uiNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        displayService.onSystemColorModeChanged(uiNightMode)
    }

    /**
     * Each handler claims a request code by returning true, which stops dispatch. The order
     * decides which service wins if two share a code. locationService is last and gets every
     * unclaimed result.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The purpose dialog shown alongside a permission request is closed on every result,
        // whether or not a handler claims it.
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
        // Same claim-and-stop dispatch as for permissions. Uni receives whatever no earlier
        // handler claimed.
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
        // The flag makes registration idempotent. onResume and the post-consent callback can both
        // reach here, and registering the same receiver twice would need two unregister calls.
        if (statusBarClickReceiverRegistered) {
            return
        }
        val filter = IntentFilter("com.huawei.intent.action.CLICK_STATUSBAR")
        // From Android 13, registerReceiver needs an explicit exported flag. The broadcast comes
        // from outside the app, so it is registered as exported and protected by the sender
        // permission.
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

    override fun onDestroy() {
        unregisterStatusBarClickReceiver()
        super.onDestroy()
        Uni.currentActivity = null
        // The config service is told the app is hiding only if the consented runtime was ever
        // ready.
        if (isConsentRuntimeReady()) {
            configService.onAppHide()
        }
    }

    private fun isConsentRuntimeReady(): Boolean {
        // If the application is not an Entry, this returns false, so all consent-dependent work is
        // skipped.
        val app = application as? Entry ?: return false
        return app.hasPrivacyConsent() && Entry.runtimeInitialized
    }

    private fun handleRuntimeIntent(intent: Intent?) {
        // A null intent or blank data string yields an empty string, and nothing is routed.
        val deeplink = intent?.dataString.orEmpty().trim()
        if (deeplink.isEmpty()) {
            return
        }
        systemService.handleRuntimeUri(deeplink)
    }
}
