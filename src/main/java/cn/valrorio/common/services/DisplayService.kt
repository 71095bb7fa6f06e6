/*
 * Singleton holding display preferences as StateFlows that UI code observes: font scale level,
 * theme preference, resolved dark flag and split layout switch. Every setter publishes to its
 * flow, then writes the value to StorageUtil under a key, and theme and font changes can also go
 * to a separate display cache through saveDisplayThemeMode and saveDisplayFontScale. The dark flag
 * is derived from the theme preference: an explicit light or dark choice decides it, while the
 * system setting is followed only after init or onSystemColorModeChanged has supplied a color
 * mode. Each dark flag change is copied into ThemeUtil.isDarkMode, and storage failures are logged
 * or replaced by defaults instead of being thrown.
 */
package cn.valrorio.common.services

import android.content.Context
import android.content.res.Configuration
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.ThemeUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 显示服务（单例）
 * 管理字体大小与主题模式等 UI 状态
 */
class DisplayService private constructor() {
    private val logger = Logger("DisplayService")

    /**
     * Double-checked locking: the volatile field makes a finished instance visible to the unlocked
     * read, and the second check inside synchronized stops two threads from each building one.
     */
    companion object {
        @Volatile
        private var instance: DisplayService? = null

        fun getInstance(): DisplayService {
            return instance ?: synchronized(this) {
                instance ?: DisplayService().also { instance = it }
            }
        }

        private const val KEY_FONT_SCALE = "fontScaleLevel"
        private const val KEY_THEME_MODE = "userThemeMode"
        private const val KEY_IS_DARK_MODE = "isDarkMode"
        private const val KEY_SPLIT_LAYOUT_ENABLED = "splitLayoutEnabled"

        private const val THEME_MODE_SYSTEM = 0
        private const val THEME_MODE_LIGHT = 1
        private const val THEME_MODE_DARK = 2
        private const val FONT_SCALE_LEVEL_DEFAULT = 1 // 标准
    }

    // 字体大小级别：0=小，1=标准，2=大（对外只基于 Level 读写）
    private val _fontScaleLevel = MutableStateFlow(FONT_SCALE_LEVEL_DEFAULT)
    val fontScaleLevel: StateFlow<Int> = _fontScaleLevel

    // 是否深色模式
    private val _isDarkMode = MutableStateFlow(false)
    val isDarkMode: StateFlow<Boolean> = _isDarkMode
    /**
     * Java sees the property getter as isDarkMode(), so this same-named function needs a different
     * JVM name to avoid a clash.
     */
    @JvmName("isDarkModeCall") fun isDarkMode() = isDarkMode

    // 用户主题偏好：0=跟随系统，1=浅色模式，2=深色模式
    private val _userThemeMode = MutableStateFlow(THEME_MODE_SYSTEM)
    val userThemeMode: StateFlow<Int> = _userThemeMode

    // 分栏/折叠布局开关：true=启用，false=禁用（统一显示风格）
    private val _splitLayoutEnabled = MutableStateFlow(true)
    val splitLayoutEnabled: StateFlow<Boolean> = _splitLayoutEnabled

    // 供 UI 使用的缩放比例
    val appFontScale: Float
        get() {
            // Clamping keeps any stored level inside the array, e.g. level 5 reads 1.2 and level
            // -1 reads 0.85.
            val level = _fontScaleLevel.value.coerceIn(0, DISPLAY_FONT_SCALE_LEVELS.size - 1)
            return DISPLAY_FONT_SCALE_LEVELS[level]
        }

    // 当前主题偏好是否为“跟随系统”
    val isSystemThemeMode: Boolean
        get() = _userThemeMode.value == THEME_MODE_SYSTEM

    // 当前主题偏好是否为“浅色模式”
    val isLightThemeMode: Boolean
        get() = _userThemeMode.value == THEME_MODE_LIGHT

    // 当前主题偏好是否为“深色模式”
    val isDarkThemeMode: Boolean
        get() = _userThemeMode.value == THEME_MODE_DARK

    // 初始化状态（首次启动）
    fun init(systemColorMode: Int, context: Context? = null) {
        // The color mode is recorded before syncFromStorage so the dark flag resolved there for
        // system theme already follows the system, not the stored flag.
        currentSystemColorMode = systemColorMode
        hasSystemColorMode = true
        context?.let { appContext = it.applicationContext }
        syncFromStorage()  // 从存储加载字体/主题等
        // Runs without persistCache so startup does not write the display cache; the dark flag is
        // resolved a second time here.
        applyThemeMode(_userThemeMode.value, persistCache = false)  // 应用主题模式
    }

    fun onSystemColorModeChanged(colorMode: Int) {
        // With a light or dark preference this value does not change the flag, but it is kept for
        // a later switch to system.
        currentSystemColorMode = colorMode
        hasSystemColorMode = true
        refreshDarkModeByCurrentTheme()
    }

    // 从缓存恢复
    fun restoreFromCache() {
        try {
            val storage = StorageUtil.getInstance()
            val currentTheme = _userThemeMode.value
            val currentFontScale = _fontScaleLevel.value
            // Current values act as defaults, so a missing cache entry leaves state as it is;
            // nothing is written back to the cache.
            val result = Pair(
                storage.getDisplayThemeMode(currentTheme),
                storage.getDisplayFontScale(currentFontScale.toFloat())
            )
            setThemeMode(normalizeThemeMode(result.first), persistCache = false)
            // The cached level is a Float truncated back, e.g. 2.0f gives 2; setFontScale then
            // clamps it.
            setFontScale(result.second.toInt(), persistCache = false)
        } catch (e: Exception) {
            logger.warn("[DisplayService] restoreFromCache failed", e.message)
        }
    }

    // 保存到缓存
    fun persistToCache() {
        // If saving the theme throws, the font save is skipped and only a warning is logged.
        try {
            val storage = StorageUtil.getInstance()
            storage.saveDisplayThemeMode(_userThemeMode.value)
            storage.saveDisplayFontScale(_fontScaleLevel.value.toFloat())
        } catch (e: Exception) {
            logger.warn("[DisplayService] persistToCache failed", e.message)
        }
    }

    // 刷新显示状态
    fun refreshState() {
        syncFromAppStorage()
    }

    // 从应用存储同步
    fun syncFromAppStorage() {
        syncFromStorage()
    }

    // 从存储初始化
    private fun syncFromStorage() {
        // Each value is read, clamped or normalized, published and written back, so a stored font
        // level of 7 becomes 2 both in the flow and in storage.
        val storedLevel = getStorageInt(KEY_FONT_SCALE, FONT_SCALE_LEVEL_DEFAULT)
            .coerceIn(0, DISPLAY_FONT_SCALE_LEVELS.size - 1)
        _fontScaleLevel.value = storedLevel
        putStorage(KEY_FONT_SCALE, storedLevel)

        // 读取主题偏好（系统/浅色/深色）
        val storedTheme = normalizeThemeMode(
            getStorageInt(KEY_THEME_MODE, THEME_MODE_SYSTEM)
        )
        _userThemeMode.value = storedTheme
        putStorage(KEY_THEME_MODE, storedTheme)

        // Matters only for system theme before any color mode is known, where the previously
        // stored flag is reused.
        val storedIsDark = getStorageBoolean(KEY_IS_DARK_MODE, false)
        val resolvedIsDark = resolveDarkMode(storedTheme, storedIsDark)
        _isDarkMode.value = resolvedIsDark
        ThemeUtil.isDarkMode = resolvedIsDark
        putStorage(KEY_IS_DARK_MODE, resolvedIsDark)

        // 读取分栏开关（默认开启）
        val storedSplitEnabled = getStorageBoolean(KEY_SPLIT_LAYOUT_ENABLED, true)
        _splitLayoutEnabled.value = storedSplitEnabled
        putStorage(KEY_SPLIT_LAYOUT_ENABLED, storedSplitEnabled)
    }

    // 设置字体大小级别（支持持久化缓存）
    fun setFontScale(level: Int, persistCache: Boolean = true) {
        // Clamped to 0..2 before publishing, so neither storage nor cache gets an out-of-range
        // level from here.
        val safe = level.coerceIn(0, DISPLAY_FONT_SCALE_LEVELS.size - 1)
        _fontScaleLevel.value = safe
        putStorage(KEY_FONT_SCALE, safe)
        if (persistCache) {
            persistFontScaleCache(safe)
        }
    }

    // 按当前缩放比例计算字体大小
    fun getFontSize(size: Float): Float {
        // Example: 16 at level 2 gives 16 * 1.2 = 19.2.
        return size * appFontScale
    }

    // 兼容：基于 Level 更新（不做额外缩放计算）
    fun updateFontScale(level: Int) {
        setFontScale(level, persistCache = false)
    }

    // 设置主题模式（支持持久化缓存）
    fun setThemeMode(mode: Int, persistCache: Boolean = true) {
        applyThemeMode(mode, persistCache)
    }

    val themeMode: ThemeMode
        get() = when (_userThemeMode.value) {
            THEME_MODE_LIGHT -> ThemeMode.LIGHT
            THEME_MODE_DARK -> ThemeMode.DARK
            else -> ThemeMode.SYSTEM
        }

    // 仅更新并保存主题偏好，不刷新深色模式
    fun updateThemeMode(mode: Int) {
        // isDarkMode and ThemeUtil.isDarkMode keep their old value until setThemeMode,
        // onSystemColorModeChanged or a storage sync resolves it again.
        val normalized = normalizeThemeMode(mode)
        _userThemeMode.value = normalized
        putStorage(KEY_THEME_MODE, normalized)
    }

    private fun applyThemeMode(mode: Int, persistCache: Boolean) {
        val normalized = normalizeThemeMode(mode)
        // Must be published before refreshDarkModeByCurrentTheme, which reads _userThemeMode.
        _userThemeMode.value = normalized
        putStorage(KEY_THEME_MODE, normalized)
        refreshDarkModeByCurrentTheme()
        if (persistCache) {
            persistThemeModeCache(normalized)
        }
    }

    private fun refreshDarkModeByCurrentTheme() {
        val storedIsDark = getStorageBoolean(KEY_IS_DARK_MODE, false)
        val resolvedIsDark = resolveDarkMode(_userThemeMode.value, storedIsDark)
        _isDarkMode.value = resolvedIsDark
        ThemeUtil.isDarkMode = resolvedIsDark
        putStorage(KEY_IS_DARK_MODE, resolvedIsDark)
    }

    /**
     * Example: theme 0 after onSystemColorModeChanged(UI_MODE_NIGHT_YES) yields true; theme 0
     * before any color mode yields fallbackDark.
     */
    private fun resolveDarkMode(themeMode: Int, fallbackDark: Boolean): Boolean {
        return when (themeMode) {
            THEME_MODE_DARK -> true
            THEME_MODE_LIGHT -> false
            else -> if (hasSystemColorMode) {
                // Plain equality, so callers must pass only the night bits of uiMode; a full
                // uiMode with type bits set never matches and reads as light.
                currentSystemColorMode == Configuration.UI_MODE_NIGHT_YES
            } else {
                fallbackDark
            }
        }
    }

    /**
     * Cache failures are only logged; the flow and key storage were already updated by the caller.
     */
    private fun persistThemeModeCache(mode: Int) {
        try {
            StorageUtil.getInstance().saveDisplayThemeMode(mode)
        } catch (e: Exception) {
            logger.warn("[DisplayService] persistThemeModeCache failed", e.message)
        }
    }

    private fun persistFontScaleCache(scale: Int) {
        try {
            StorageUtil.getInstance().saveDisplayFontScale(scale.toFloat())
        } catch (e: Exception) {
            logger.warn("[DisplayService] persistFontScaleCache failed", e.message)
        }
    }

    // 更新深色模式
    fun updateDarkMode(isDark: Boolean) {
        // Bypasses the theme preference; the next refresh overwrites it unless the theme is system
        // with no color mode known, where this stored value is the fallback.
        _isDarkMode.value = isDark
        ThemeUtil.isDarkMode = isDark
        putStorage(KEY_IS_DARK_MODE, isDark)
    }

    // 设置分栏/折叠布局开关
    fun setSplitLayoutEnabled(enabled: Boolean) {
        _splitLayoutEnabled.value = enabled
        putStorage(KEY_SPLIT_LAYOUT_ENABLED, enabled)
    }

    // 切换分栏/折叠布局开关
    fun toggleSplitLayoutEnabled(): Boolean {
        val newValue = !_splitLayoutEnabled.value
        setSplitLayoutEnabled(newValue)
        return newValue
    }

    // 私有应用上下文
    private var appContext: Context? = null
    /**
     * False until init or onSystemColorModeChanged; until then system theme uses the stored dark
     * flag, and the mode defaults to night-no.
     */
    private var hasSystemColorMode = false
    private var currentSystemColorMode = Configuration.UI_MODE_NIGHT_NO

    /**
     * Accepts Int, Long or Float from getSync, truncating the latter two (1.9f gives 1); any other
     * type or an exception yields defaultValue.
     */
    private fun getStorageInt(@Suppress("SameParameterValue") key: String, defaultValue: Int): Int {
        return try {
            when (val raw = StorageUtil.getInstance().getSync(key, defaultValue)) {
                is Int -> raw
                is Long -> raw.toInt()
                is Float -> raw.toInt()
                else -> defaultValue
            }
        } catch (_: Exception) {
            defaultValue
        }
    }

    private fun getStorageBoolean(@Suppress("SameParameterValue") key: String, defaultValue: Boolean): Boolean {
        return try {
            when (val raw = StorageUtil.getInstance().getSync(key, defaultValue)) {
                is Boolean -> raw
                else -> defaultValue
            }
        } catch (_: Exception) {
            defaultValue
        }
    }

    /**
     * Failures are logged only, so flows and storage can disagree until a later write succeeds.
     */
    private fun putStorage(key: String, value: Any) {
        try {
            StorageUtil.getInstance().put(key, value)
        } catch (e: Exception) {
            logger.warn("[DisplayService] putStorage failed", e.message)
        }
    }

    /**
     * Example: 1 and 2 pass through; 0, -1 or 5 all become THEME_MODE_SYSTEM.
     */
    private fun normalizeThemeMode(mode: Int): Int {
        return when (mode) {
            THEME_MODE_LIGHT, THEME_MODE_DARK -> mode
            else -> THEME_MODE_SYSTEM
        }
    }
}
