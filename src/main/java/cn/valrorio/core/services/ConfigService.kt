/*
 * Keeps one process-wide system config and banner list in memory and refreshes both from remote
 * endpoints. The first initConfig call loads the local cache, then every trigger (init, page show,
 * app show, timer tick) goes through refreshConfigAndBanners. That method takes a mutex and a 1200
 * ms gap check, then fetches config and then banners. A daemon Timer fires every 20 s but only
 * launches a refresh while the shared foreground flag is true. onAppHide stops the timer, and the
 * next show or page-show call creates a new one.
 */
package cn.valrorio.core.services

import cn.valrorio.core.utils.Logger
import cn.valrorio.core.utils.StorageUtils
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The constructor is private, so the only instance comes from getInstance.
 */
class ConfigService private constructor() {
    private val logger = Logger("ConfigService")

    /**
     * 自动刷新间隔。
     * 后台计时器会按该间隔检查配置和 Banner。
     */
    private val refreshIntervalMs = 20000L

    /**
     * 两次远端刷新之间的最小间隔。
     * 即便触发事件密集出现，也会通过这个间隔做平滑限流。
     */
    private val minRefreshGapMs = 1200L

    /**
     * 内存中的系统配置，初始为默认配置，
     * 之后由本地缓存和远端接口更新。
     */
    private val configValue = SystemConfig.createDefault()
    /**
     * Returns the same object on every call; refreshes update it through updateFromRaw, so callers
     * never need to fetch it again.
     */
    fun getConfig(): SystemConfig = configValue

    /**
     * 内存中的 Banner 列表，来自远端接口。
     * 刷新后会根据接口字段覆盖此列表。
     */
    private var bannersList: List<Banner> = emptyList()
    /**
     * A refresh assigns a whole new list here, so a list a caller already holds stays as it was.
     */
    fun getBanners(): List<Banner> = bannersList

    /**
     * 保护后台计时器与页面显示触发的刷新临界区。
     */
    private val refreshMutex = Mutex()

    /**
     * 用于发起远端请求的长期协程作用域。
     */
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 按固定间隔调度后台刷新。
     */
    private var refreshTimer: Timer? = null
    /**
     * Set after the first hydration, so later initConfig calls skip reading the local cache.
     */
    @Volatile
    private var Initialized = false
    /**
     * Zero means no refresh has finished yet, which lets the first refresh bypass the gap check;
     * it is only read and written while refreshMutex is held.
     */
    private var lastRefreshAt = 0L

    companion object {
        @Volatile
        private var Instance: ConfigService? = null

        @Volatile
        private var IsForeground = true

        private var HttpClient: ConfigHttpClient? = null

        fun getInstance(): ConfigService {
            // The unlocked read is the fast path; the synchronized block checks again so that two
            // racing first callers still create only one instance.
            Instance?.let { return it }
            return synchronized(this) {
                Instance ?: ConfigService().also { Instance = it }
            }
        }

        fun setForeground(isForeground: Boolean) {
            // Read by every timer tick; while false, ticks do nothing but the timer keeps running.
            IsForeground = isForeground
        }

        fun isForeground(): Boolean = IsForeground

        fun bindHttpClient(client: ConfigHttpClient) {
            // Binding a client before the first fetch means the HttpManager-backed default in
            // resolveHttpClient is never created.
            HttpClient = client
        }

        const val CONNECT_TIMEOUT = 10000L
        const val READ_TIMEOUT = 20000L
        const val WRITE_TIMEOUT = 20000L
        const val CALL_TIMEOUT = 25000L
        // Setting: the JVM property valrorio.server (e.g. http://127.0.0.1:8123/) points all three at a server on this machine;
        // its websocket listens on the next port (ws://127.0.0.1:8124/websocket/).
        private val LocalServer: String? get() = System.getProperty("valrorio.server")?.trimEnd('/')?.plus("/")
        /**
         * These getters read the system property on every access, so a change to it applies to the
         * next URL lookup.
         */
        val API_BASE_URL: String get() = LocalServer ?: "https://api.app.example/"
        val SOCKET_BASE_URL: String get() = LocalServer?.let { java.net.URI(it).run { "ws://$host:${port + 1}/websocket/" } } ?: "ws://api.app.example/websocket/"
        val PUSH_BASE_URL: String get() = LocalServer ?: "https://api.app.example/"
        const val PADDING_SIZE_MINI = 5
        const val PADDING_SIZE_SMALL = 10
        const val PADDING_SIZE_MEDIUM = 15
        const val MARGIN_SIZE_MINI = 5
        const val MARGIN_SIZE_SMALL = 10
        const val MARGIN_SIZE_MEDIUM = 15
    }

    /**
     * 首次调用时先应用本地缓存的配置，随后立即进行远端刷新，
     * 再启动后续的定期刷新。
     */
    suspend fun initConfig() {
        if (!Initialized) {
            hydrateLocalConfig()
            Initialized = true
        }
        refreshConfigAndBanners(source = "init")
        // startAutoRefresh returns at once if a timer already exists, so repeated calls do not
        // stack timers.
        startAutoRefresh()
    }

    /**
     * 每次页面显示时都会触发一次刷新尝试，并在有必要时恢复计时器。
     */
    suspend fun onPageShowRefresh() {
        refreshConfigAndBanners(source = "page_show")
        startAutoRefresh()
    }

    /**
     * 应用返回前台时调用。
     * 直接复用页面显示时的刷新逻辑。
     */
    suspend fun onAppShow() {
        onPageShowRefresh()
    }

    /**
     * 应用切到后台时调用。
     * 停止定期刷新。
     */
    fun onAppHide() {
        stopAutoRefresh()
    }

    /**
     * 将本地缓存的配置应用到内存单例中。
     * 它作为首次刷新尝试之前的安全基线。
     */
    private fun hydrateLocalConfig() {
        try {
            // With no cached config, the defaults stay in place.
            val cachedConfig = StorageUtils.getInstance().getAppConfig() ?: return
            configValue.updateFromRaw(cachedConfig)
        } catch (error: Exception) {
            logger.warn("[ConfigService] hydrateLocalConfig error", error.message)
        }
    }

    /**
     * 启动定期后台刷新任务。
     * 仅在应用已在前台时才发起远端请求。
     */
    private fun startAutoRefresh() {
        if (refreshTimer != null) return
        val intervalMs = refreshIntervalMs
        // The second argument makes the timer thread a daemon, so it does not keep the JVM alive.
        refreshTimer = Timer("ConfigServiceRefresh", true).apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (!isAppForeground()) {
                        return
                    }
                    refreshScope.launch {
                        refreshConfigAndBanners(source = "timer")
                    }
                }
            }, 0L, intervalMs)
        }
        logger.info("[ConfigService] start auto refresh timer")
    }

    /**
     * 进入后台时取消定期刷新任务。
     */
    private fun stopAutoRefresh() {
        // A cancelled java.util.Timer cannot take new tasks, so the field is cleared to let
        // startAutoRefresh build a new one.
        refreshTimer?.cancel()
        refreshTimer = null
        logger.info("[ConfigService] stop auto refresh timer")
    }

    /**
     * 后台不请求远端接口；未设置前台状态时默认视为前台。
     */
    private fun isAppForeground(): Boolean {
        return IsForeground
    }

    /**
     * 串行执行配置与 Banner 刷新，并应用节流间隔。
     * 它是计时器触发与页面显示触发共用的后台刷新入口。
     */
    internal suspend fun refreshConfigAndBanners(source: String) {
        refreshMutex.withLock {
            val now = System.currentTimeMillis()
            // Example: lastRefreshAt is 10000. A call at 10800 returns because the gap is 800 <
            // 1200; a call at 11300 goes ahead.
            if (lastRefreshAt > 0L && now - lastRefreshAt < minRefreshGapMs) {
                return
            }
            fetchRemoteConfig()
            fetchBanners()
            // The time is taken after both fetches, so the gap counts from completion. Failed
            // fetches log their error without throwing, so they still reset it.
            lastRefreshAt = System.currentTimeMillis()
        }
    }

    /**
     * 请求 `app/system/config` 接口。
     * 仅当返回的 code（或 status）为 `200` 时，才用响应数据更新内存中的配置单例和本地缓存。
     */
    private suspend fun fetchRemoteConfig() {
        try {
            val payload = resolveHttpClient().post<Map<String, Any?>>("app/system/config")
            // A numeric code wins over status. If neither is a number, the result is 0, which
            // fails the 200 check.
            val code = (payload["code"] as? Number)?.toInt()
                ?: (payload["status"] as? Number)?.toInt() ?: 0
            if (code == 200) {
                val data = payload["data"]
                // If the data cannot be read as a map, the in-memory config and the cache stay
                // unchanged.
                val rawConfig = asConfigMap(data) ?: return
                configValue.updateFromRaw(rawConfig)
                // The cache is written from the merged in-memory config, not from the raw
                // response.
                StorageUtils.getInstance().setAppConfig(configValue.toCacheObject())
                logger.info("[ConfigService] Remote config updated")
            }
        } catch (error: Exception) {
            logger.error("[ConfigService] fetchRemoteConfig error", error.message)
        }
    }

    /**
     * 请求 `app/get/banners` 接口。
     * 仅当返回的 code（或 status）为 `200` 时，才会重建并覆盖内存中的 Banner 列表。
     */
    private suspend fun fetchBanners() {
        try {
            val payload = resolveHttpClient().post<Map<String, Any?>>("app/get/banners")
            val code = (payload["code"] as? Number)?.toInt()
                ?: (payload["status"] as? Number)?.toInt() ?: 0
            if (code == 200) {
                // Unreadable data keeps the old list, while an empty array clears it.
                val data = asConfigMapList(payload["data"]) ?: return
                bannersList = data.map {
                    // Any missing or wrongly typed field becomes 0 or an empty string rather than
                    // failing the whole list.
                    Banner(
                        id = (it["id"] as? Number)?.toInt() ?: 0,
                        img = it["img"] as? String ?: "",
                        url = it["url"] as? String ?: "",
                        title = it["title"] as? String ?: ""
                    )
                }
                logger.info("[ConfigService] Banners updated")
            }
        } catch (error: Exception) {
            logger.error("[ConfigService] fetchBanners error", error.message)
        }
    }

    /**
     * 懒加载解析已绑定的 HTTP 客户端。
     * 当前没有绑定实例时，会创建并绑定一个委托给 HttpManager 的客户端。
     */
    private fun resolveHttpClient(): ConfigHttpClient {
        HttpClient?.let { return it }
        // The lock is on the ConfigService class object, not the companion that getInstance locks
        // on; the second null check stops racing callers from creating two default clients.
        return synchronized(ConfigService::class.java) {
            HttpClient ?: object : ConfigHttpClient() {
                override suspend fun <T> post(url: String, data: Any?): T {
                    return HttpManager.getInstance().post(url, data)
                }
            }.also { HttpClient = it }
        }
    }

}
