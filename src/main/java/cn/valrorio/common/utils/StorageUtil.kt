/*
 * Stores session, privacy consent, display settings and arbitrary values in one private
 * SharedPreferences file through a lazily created singleton. The first getInstance call must pass
 * a Context, and later calls may omit it. The user id is cached in memory after the first positive
 * read, and saveUserId and clearUserId keep that cache in step. App config is written as a
 * hand-built JSON-like string by mapToJson and read back through jsonToMap, splitJsonPairs and
 * parseJsonValue. Many methods catch exceptions, log them and fall back to a default, false or
 * null.
 */
package cn.valrorio.common.utils

import android.content.Context
import android.content.SharedPreferences
import cn.valrorio.core.database.entities.UserEntity
import cn.valrorio.core.utils.Logger

/**
 * 键值存储工具类
 * 使用 Android SharedPreferences 实现
 */
class StorageUtil private constructor(context: Context) {
  private val pref: SharedPreferences
  private val logger = Logger("StorageUtil")
  /**
   * A value of 0 means either not loaded yet or no session, so getUserId keeps reading preferences
   * until it finds a positive id.
   */
  private var cachedUserId: Long = 0

  init {
    pref = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
  }

  companion object {
    private const val PREF_NAME = "valrorio_storage"
    private const val KEY_USER_ID = "user_session"
    private const val KEY_LOGIN_TIME = "login_time"
    private const val KEY_AGREE_PROTOCOL = "agree_protocol"
    private const val KEY_PRIVACY_CONSENT_VERSION = "privacy_consent_version"
    private const val KEY_APP_CONFIG = "AppConfig"
    private const val KEY_DISPLAY_THEME_MODE = "display_theme_mode"
    private const val KEY_DISPLAY_FONT_SCALE = "display_font_scale"

    const val CURRENT_PRIVACY_POLICY_VERSION = "1"

    /**
     * Volatile so a caller that skips the lock in getInstance still sees a fully published
     * instance.
     */
    @Volatile
    private var instance: StorageUtil? = null

    /**
     * 获取单例实例
     */
    fun getInstance(context: Context? = null): StorageUtil {
      // Double-checked locking: the unlocked read serves the usual case, and the second check
      // inside the lock stops two first callers from each building an instance. A null context
      // only fails when no instance exists yet.
      return instance ?: synchronized(this) {
        instance ?: run {
          if (context == null) {
            throw IllegalStateException("[StorageUtil] Context is required for first initialization")
          }
          StorageUtil(context.applicationContext).also { instance = it }
        }
      }
    }

    fun isCurrentPrivacyPolicyVersion(version: String): Boolean {
      return version == CURRENT_PRIVACY_POLICY_VERSION
    }
  }

  /**
   * 保存用户ID（会话持久化）
   */
  fun saveUserId(userId: Long): Boolean {
    try {
      // The login time is stamped in the same edit as the id. apply updates the in-memory
      // preferences at once and persists in the background, so a true result means the edit was
      // queued, not that it reached disk.
      pref.edit()
        .putLong(KEY_USER_ID, userId)
        .putLong(KEY_LOGIN_TIME, System.currentTimeMillis())
        .apply()
      cachedUserId = userId
      logger.info("[StorageUtil] saveUserId success, userId: $userId")
      return true
    } catch (e: Exception) {
      logger.error("[StorageUtil] saveUserId error", e.message)
      return false
    }
  }

  /**
   * 获取用户ID（同步）
   */
  fun getUserId(): Long {
    // Only a positive cached id short-circuits, so a stored 0 or a negative id is read from
    // preferences again on every call.
    if (cachedUserId > 0) return cachedUserId
    return try {
      cachedUserId = pref.getLong(KEY_USER_ID, 0)
      cachedUserId
    } catch (e: Exception) {
      logger.error("[StorageUtil] getUserId error", e.message)
      0
    }
  }

  /**
   * 获取用户ID（同步）- 别名方法
   */
  fun getUserIdSync(): Long = getUserId()

  /**
   * 获取用户对象（同步），当前始终返回null
   */
  fun getUser(): UserEntity? {
    getUserId()
    return null
  }

  /**
   * 清除用户ID（退出登录）
   */
  fun clearUserId() {
    // Removes both keys that saveUserId writes and resets the cache, so the next getUserId finds
    // no stored id and returns 0.
    pref.edit()
      .remove(KEY_USER_ID)
      .remove(KEY_LOGIN_TIME)
      .apply()
    cachedUserId = 0
  }

  /**
   * 检查是否有用户ID
   */
  fun hasUserId(): Boolean = getUserId() > 0

  /**
   * 获取登录时间
   */
  fun getLoginTime(): Long {
    return try {
      pref.getLong(KEY_LOGIN_TIME, 0)
    } catch (e: Exception) {
      logger.error("[StorageUtil] getLoginTime error", e.message)
      0
    }
  }

  /**
   * 同步获取存储值（带默认值）
   * @param key 键名
   * @param defaultValue 默认值
   * @return 存储的值或默认值
   */
  fun getSync(key: String, defaultValue: Any): Any {
    return try {
      // The runtime type of defaultValue chooses the typed getter. If the key holds another type,
      // SharedPreferences throws ClassCastException and the default is returned. For example, a
      // value saved with put(key, 5L) and read with default 0 gives 0. Defaults of any other type
      // skip storage entirely.
      when (defaultValue) {
        is String -> pref.getString(key, defaultValue) ?: defaultValue
        is Int -> pref.getInt(key, defaultValue)
        is Long -> pref.getLong(key, defaultValue)
        is Float -> pref.getFloat(key, defaultValue)
        is Boolean -> pref.getBoolean(key, defaultValue)
        else -> defaultValue
      }
    } catch (e: Exception) {
      logger.error("[StorageUtil] getSync error", e.message)
      defaultValue
    }
  }

  /**
   * 设置应用配置（JSON序列化）
   * @param config 配置对象（Map或任意对象）
   */
  fun setAppConfig(config: Any) {
    try {
      // Strings are stored as given, maps go through mapToJson, and other objects are stored as
      // their toString text. getAppConfig turns that text back into entries only when it is
      // wrapped in braces.
      val jsonString = when (config) {
        is String -> config
        is Map<*, *> -> mapToJson(config)
        else -> config.toString()
      }
      pref.edit().putString(KEY_APP_CONFIG, jsonString).apply()
    } catch (e: Exception) {
      logger.error("[StorageUtil] setAppConfig error", e.message)
    }
  }

  /**
   * 获取应用配置（JSON反序列化）
   * @return 配置Map，若不存在则返回null
   */
  fun getAppConfig(): Map<String, Any?>? {
    return try {
      val jsonString = pref.getString(KEY_APP_CONFIG, null) ?: return null
      jsonToMap(jsonString)
    } catch (e: Exception) {
      logger.error("[StorageUtil] getAppConfig error", e.message)
      null
    }
  }

  /**
   * 设置隐私协议同意状态。
   * 返回 true 表示本地同意状态已落盘。
   */
  fun setAgreeProtocol(agreed: Boolean): Boolean {
    return setPrivacyConsentGranted(agreed)
  }

  /**
   * Granting stores the flag together with the policy version. Revoking removes both keys, so
   * hasCurrentPrivacyConsent then returns false.
   */
  fun setPrivacyConsentGranted(granted: Boolean, version: String = CURRENT_PRIVACY_POLICY_VERSION): Boolean {
    return try {
      val editor = pref.edit()
      if (granted) {
        editor.putBoolean(KEY_AGREE_PROTOCOL, true)
          .putString(KEY_PRIVACY_CONSENT_VERSION, version)
      } else {
        editor.remove(KEY_AGREE_PROTOCOL)
          .remove(KEY_PRIVACY_CONSENT_VERSION)
      }
      // commit writes synchronously and returns whether the write succeeded, and that becomes this
      // method's result.
      editor.commit()
    } catch (e: Exception) {
      logger.error("[StorageUtil] setPrivacyConsentGranted error", e.message)
      false
    }
  }

  /**
   * 获取隐私协议同意状态
   * @return 隐私协议同意状态，若未设置则返回false
   */
  fun hasAgreedProtocol(): Boolean {
    return hasCurrentPrivacyConsent()
  }

  fun hasCurrentPrivacyConsent(version: String = CURRENT_PRIVACY_POLICY_VERSION): Boolean {
    return try {
      // Both the flag and a matching version are required. Consent saved under one version stops
      // counting once a different version is checked.
      pref.getBoolean(KEY_AGREE_PROTOCOL, false) &&
        pref.getString(KEY_PRIVACY_CONSENT_VERSION, "") == version
    } catch (e: Exception) {
      false
    }
  }

  /**
   * 存储任意值（同步）
   * @param key 键名
   * @param value 值
   * @return 是否成功
   */
  fun put(key: String, value: Any): Boolean {
    return try {
      val editor = pref.edit()
      // The runtime type of the value chooses the stored type, and any other type is saved as its
      // toString text. A later getSync call needs a default of the same type to read the value
      // back.
      when (value) {
        is String -> editor.putString(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        is Boolean -> editor.putBoolean(key, value)
        else -> editor.putString(key, value.toString())
      }
      editor.apply()
      true
    } catch (e: Exception) {
      logger.error("[StorageUtil] put error", e.message)
      false
    }
  }

  fun saveDisplayThemeMode(themeMode: Int): Boolean {
    return put(KEY_DISPLAY_THEME_MODE, themeMode)
  }

  fun getDisplayThemeMode(defaultMode: Int): Int {
    return try {
      pref.getInt(KEY_DISPLAY_THEME_MODE, defaultMode)
    } catch (_: Exception) {
      defaultMode
    }
  }

  fun saveDisplayFontScale(fontScale: Float): Boolean {
    return put(KEY_DISPLAY_FONT_SCALE, fontScale)
  }

  fun getDisplayFontScale(defaultScale: Float): Float {
    return try {
      pref.getFloat(KEY_DISPLAY_FONT_SCALE, defaultScale)
    } catch (_: Exception) {
      defaultScale
    }
  }

  /**
   * 获取任意值（同步）- getSync的别名
   * @param key 键名
   * @param defaultValue 默认值
   * @return 存储的值或默认值
   */
  fun get(key: String, defaultValue: Any): Any = getSync(key, defaultValue)

  /**
   * 删除指定键
   * @param key 键名
   * @return 是否成功
   */
  fun delete(key: String): Boolean {
    return try {
      pref.edit().remove(key).apply()
      true
    } catch (e: Exception) {
      logger.error("[StorageUtil] delete error", e.message)
      false
    }
  }

  /**
   * 清除所有存储
   * @return 是否成功
   */
  fun clear(): Boolean {
    return try {
      // Removes every key in this preferences file, including the session, consent and display
      // settings, and leaves the in-memory user id cache unchanged.
      pref.edit().clear().apply()
      true
    } catch (e: Exception) {
      logger.error("[StorageUtil] clear error", e.message)
      false
    }
  }

  // ==================== 私有工具方法 ====================

  /**
   * 将Map转换为JSON字符串
   */
  private fun mapToJson(map: Map<*, *>): String {
    // Keys and String values are wrapped in quotes, numbers and booleans are written bare, nested
    // maps recurse, and null is written as null. For example, mapOf("a" to 1, "b" to mapOf("c" to
    // true)) becomes {"a":1,"b":{"c":true}}.
    val sb = StringBuilder("{")
    var first = true
    for ((key, value) in map) {
      if (!first) sb.append(",")
      sb.append("\"$key\":")
      when (value) {
        is String -> sb.append("\"$value\"")
        is Number -> sb.append(value)
        is Boolean -> sb.append(value)
        is Map<*, *> -> sb.append(mapToJson(value))
        null -> sb.append("null")
        else -> sb.append("\"$value\"")
      }
      first = false
    }
    sb.append("}")
    return sb.toString()
  }

  /**
   * 将JSON字符串转换为Map
   */
  private fun jsonToMap(json: String): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    try {
      // 简单的JSON解析
      val trimmed = json.trim()
      // Text that is not wrapped in braces returns an empty map.
      if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
        val content = trimmed.substring(1, trimmed.length - 1)
        val pairs = splitJsonPairs(content)

        for (pair in pairs) {
          // Only the first colon splits key from value, so colons inside the value stay with the
          // value. Pairs with no colon are skipped.
          val colonIndex = pair.indexOf(':')
          if (colonIndex >= 0) {
            val key = pair.substring(0, colonIndex).trim().removeSurrounding("\"")
            val valStr = pair.substring(colonIndex + 1).trim()
            map[key] = parseJsonValue(valStr)
          }
        }
      }
    } catch (e: Exception) {
      // 解析失败返回已解析的部分
    }
    // If an exception is thrown partway through, the entries added before it are still returned.
    return map
  }

  /**
   * 分割JSON键值对（处理嵌套对象）
   */
  private fun splitJsonPairs(content: String): List<String> {
    val pairs = mutableListOf<String>()
    var depth = 0
    var start = 0
    var inQuotes = false

    // Commas split pairs only at depth 0 and outside quotes, and a quote preceded by a backslash
    // leaves the quote state unchanged. For "a":1,"b":{"c":2,"d":3} the comma inside the braces is
    // skipped, giving two pairs.
    for (i in content.indices) {
      when {
        content[i] == '"' && (i == 0 || content[i-1] != '\\') -> {
          inQuotes = !inQuotes
        }
        !inQuotes && content[i] == '{' -> depth++
        !inQuotes && content[i] == '}' -> depth--
        !inQuotes && content[i] == ',' && depth == 0 -> {
          pairs.add(content.substring(start, i))
          start = i + 1
        }
      }
    }
    if (start < content.length) {
      pairs.add(content.substring(start))
    }
    return pairs
  }

  /**
   * 解析JSON值
   */
  private fun parseJsonValue(value: String): Any? {
    val trimmed = value.trim()
    // The checks run in order, so quoted text stays a String even when it looks numeric. Unquoted
    // text with a dot becomes a Double, for example 1.5. Other numbers become an Int, or a Long
    // when too large for Int, as with 3000000000. Anything that does not parse is returned as the
    // raw string.
    return when {
      trimmed == "null" -> null
      trimmed == "true" -> true
      trimmed == "false" -> false
      trimmed.startsWith("\"") && trimmed.endsWith("\"") ->
        trimmed.substring(1, trimmed.length - 1)
      trimmed.startsWith("{") -> jsonToMap(trimmed)
      trimmed.contains(".") -> trimmed.toDoubleOrNull() ?: trimmed
      else -> trimmed.toIntOrNull() ?: trimmed.toLongOrNull() ?: trimmed
    }
  }
}
