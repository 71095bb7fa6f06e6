/*
 * Application subclass that holds back service and SDK setup until privacy consent is stored.
 * onCreate restores storage, cached display state and language, then runs
 * initializeAfterPrivacyConsent only if consent already exists; grantPrivacyConsent persists
 * consent and then calls the same method. That method is synchronized and runs once, starting
 * services in a fixed order inside runCatching and isolating vendor SDKs through
 * initializeOptionalService. It ends by loading config on an IO coroutine.
 */
package cn.valrorio.valrorio

import android.app.Application
import android.content.Context

import cn.valrorio.common.services.audioService
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.bluetoothService
import cn.valrorio.common.services.carService
import cn.valrorio.common.services.deviceService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.douyinService
import cn.valrorio.common.services.kuaishouService
import cn.valrorio.common.services.locationService
import cn.valrorio.common.services.loginService
import cn.valrorio.common.services.ocrService
import cn.valrorio.common.services.ossService
import cn.valrorio.common.services.pushService
import cn.valrorio.common.services.pushSocketService
import cn.valrorio.common.services.reliableOssUploadService
import cn.valrorio.common.services.scanService
import cn.valrorio.common.services.socketService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.upgradeService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.services.languageManager
import cn.valrorio.core.services.configService
import cn.valrorio.core.utils.Logger
import cn.valrorio.core.utils.StorageUtils
import cn.valrorio.msg.services.socketMessageDelegateService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class Entry: Application() {
    private val logger = Logger("CSJ")

    // 应用级作用域，用于启动阶段仅需一次的后台任务
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        @Volatile
        var isLoggedIn: Boolean = false

        @Volatile
        var privacyConsentGranted: Boolean = false
            private set

        @Volatile
        var runtimeInitialized: Boolean = false
            private set
    }

    override fun onCreate() {
        super.onCreate()

        logger.info("onCreate")
        Uni.init(this)
        StorageUtils.getInstance(this)
        StorageUtil.getInstance(this)

        // 首屏优先使用本地缓存（需在 UI 渲染前完成）
        displayService.restoreFromCache()

        languageManager.init(this)

        // 隐私授权完成前禁止初始化敏感能力与第三方 SDK。
        privacyConsentGranted = StorageUtil.getInstance().hasCurrentPrivacyConsent()
        // The boolean result is ignored here, so a failed initialization leaves runtimeInitialized
        // false and a later grantPrivacyConsent call can retry.
        if (privacyConsentGranted) {
            initializeAfterPrivacyConsent()
        }
    }

    /**
     * 用户完成隐私授权后初始化敏感 SDK 和登录态相关服务。
     */
    fun grantPrivacyConsent(): Boolean {
        // Consent is persisted first; if storage refuses, false is returned and no SDK is touched.
        if (!StorageUtil.getInstance().setPrivacyConsentGranted(true)) {
            return false
        }
        privacyConsentGranted = true
        return initializeAfterPrivacyConsent()
    }

    fun hasPrivacyConsent(): Boolean {
        // Needs both the in-memory flag and stored consent, so a stored consent that is no longer
        // current yields false even after a grant.
        return privacyConsentGranted && StorageUtil.getInstance().hasCurrentPrivacyConsent()
    }

    @Synchronized
    fun initializeAfterPrivacyConsent(): Boolean {
        // Repeat calls, such as grantPrivacyConsent after onCreate already initialized, return
        // true without re-running any init.
        if (runtimeInitialized) {
            return true
        }
        if (!StorageUtil.getInstance().hasCurrentPrivacyConsent()) {
            return false
        }
        privacyConsentGranted = true
        // A throw from any core service skips the rest and returns false; services initialized
        // before the throw stay initialized.
        return runCatching {
            // 授权后才挂载模块，避免 SDK 静态加载或配置读取在协议确认前执行。
            authService.init(this)
            loginService.init(this)
            deviceService.init(this)
            systemShareService.init(this)

            // 第三方 SDK 统一置于隐私授权后初始化。
            initializeOptionalService("wechat") { weChatService.init(this) }
            initializeOptionalService("douyin") { douyinService.init(this) }
            initializeOptionalService("kuaishou") { kuaishouService.init(this) }
            locationService.init(this)
            scanService.init(this)
            bluetoothService.init(this)
            audioService.init(this)
            initializeHuaweiSdkAfterConsent()
            initializeOptionalService("push") { pushService.init(this) }

            pushSocketService.init(this)
            upgradeService.init(this)

            socketService.init(this)
            socketService.setMessageDelegate(socketMessageDelegateService)

            ossService.init(this)
            reliableOssUploadService.init(this)
            ocrService.init(this)

            carService.init()

            dbManager.init(this)

            // A stored user id above zero counts as logged in; zero or below means logged out.
            isLoggedIn = StorageUtil.getInstance().getUserId() > 0
            logger.info("isLoggedIn: $isLoggedIn")

            // 1️⃣ 先触发网络模块初始化
            httpManager.hashCode()

            // Set before the config coroutine starts; exceptions inside the launched block are not
            // caught by this runCatching and do not reset the flag.
            runtimeInitialized = true
            // 2️⃣ 最后拉取运行配置
            appScope.launch {
                configService.initConfig()
            }
        }.onFailure { error ->
            runtimeInitialized = false
            logger.error(
                "[PrivacyInit] initializeAfterPrivacyConsent failed",
                "${error.javaClass.simpleName}:${error.message.orEmpty()}"
            )
        }.isSuccess
    }

    /**
     * 非核心 SDK 隔离失败，避免单个供应商异常中断首页或核心业务初始化。
     */
    private fun initializeOptionalService(name: String, block: () -> Unit) {
        // runCatching catches any Throwable from block and only logs it with the service name, so
        // the sequence continues.
        runCatching(block).onFailure { error ->
            logger.error(
                "[PrivacyInit] optional service failed",
                "$name ${error.javaClass.simpleName}:${error.message.orEmpty()}"
            )
        }
    }

    /**
     * 华为 AGConnect 初始化放在隐私授权后，且反射失败时不影响其它能力初始化。
     */
    private fun initializeHuaweiSdkAfterConsent() {
        initializeOptionalService("huawei-agconnect") {
            // Loaded by reflection, so a build without the AGConnect library throws
            // ClassNotFoundException, which is only logged; invoke with a null target calls the
            // static initialize(Context).
            Class.forName("com.huawei.agconnect.AGConnectInstance")
                .getMethod("initialize", Context::class.java)
                .invoke(null, this)
        }
    }

}
