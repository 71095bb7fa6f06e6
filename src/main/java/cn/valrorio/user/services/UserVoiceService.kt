/*
 * Keeps an on/off setting for spoken message alerts, per user, in local storage and syncs it with
 * the server. Reads resolve the user id, then check the global key and then the user-suffixed key.
 * getMsgVoice then asks the server, and on a 200 response writes the answer back to both keys.
 * Toggling flips the given or stored value and posts the request; without a user id above 0, only
 * local storage changes. Every server payload passes through resolveVoiceEnabled, which accepts
 * booleans, numbers, strings or a map holding one of them.
 */
package cn.valrorio.user.services

import cn.valrorio.common.models.UserIdRequest
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

/**
 * 用户消息语音服务
 *
 * 对应：
 * - user/open/msgVoice
 * - user/get/msgVoice
 */
class UserVoiceService private constructor() {

    private val logger = Logger("UserVoiceService")
    /**
     * Set while a getMsgVoice fetch runs, so overlapping calls return the local value instead of
     * starting another request.
     */
    private var syncing = false
    private val voiceStorageKey = "msgVoice"

    companion object {
        @Volatile
        private var instance: UserVoiceService? = null

        fun getInstance(): UserVoiceService {
            // The unlocked read skips the lock once an instance exists, and the second check
            // inside the lock stops two threads from both creating one.
            return instance ?: synchronized(this) {
                instance ?: UserVoiceService().also { instance = it }
            }
        }
    }

    private fun responseCode(map: Map<String, Any?>): Int {
        // Reads code, falling back to status and then 0; for example {status: "200"} gives 200
        // because asInt parses strings.
        return asInt(map["code"], asInt(map["status"]))
    }

    private fun resolveUserId(): Long {
        val runtimeUserId = userService.getRuntimeUserId()
        if (runtimeUserId > 0L) {
            return runtimeUserId
        }
        // Any exception while loading the stored user yields 0, which every caller treats as no
        // user.
        return try {
            userService.getUser().userId
        } catch (error: Exception) {
            logger.warn("[UserVoiceService] resolveUserId failed", error.message)
            0L
        }
    }

    private fun toRecord(value: Any?): Map<String, Any?>? {
        if (value !is Map<*, *>) {
            return null
        }
        return value.entries.associate { entry ->
            val key = entry.key?.toString() ?: return@associate (null to null)
            key to entry.value
        }.filterKeys { it != null }
            .mapKeys { it.key!! }
    }

    private fun toBoolean(value: Any?, defaultValue: Boolean): Boolean {
        // Numbers are truncated to Int first, so 0.5 counts as false; unknown strings such as
        // "yes" fall back to defaultValue.
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "1", "true", "open", "on" -> true
                "0", "false", "close", "off", "" -> false
                else -> defaultValue
            }
            else -> defaultValue
        }
    }

    private fun resolveVoiceEnabled(value: Any?, defaultValue: Boolean): Boolean {
        if (value is Boolean || value is Number || value is String) {
            return toBoolean(value, defaultValue)
        }
        val map = toRecord(value) ?: return defaultValue
        // Takes the first field in this order that holds a scalar, so {voice: null, status: "on"}
        // skips voice and yields true; nested maps are not searched.
        val target = listOf(
            map["msgVoice"],
            map["voice"],
            map["enabled"],
            map["open"],
            map["status"],
            map["value"],
            map["data"]
        ).firstOrNull { candidate ->
            candidate is Boolean || candidate is Number || candidate is String
        }
        return toBoolean(target, defaultValue)
    }

    private fun storageKeyForUser(userId: Long): String {
        // User 42 gives "msgVoice-42"; ids of 0 or below share the global key.
        return if (userId > 0L) "$voiceStorageKey-$userId" else voiceStorageKey
    }

    private fun getVoiceFromLocal(defaultValue: Boolean, userId: Long = resolveUserId()): Boolean {
        return try {
            val storage = StorageUtil.getInstance()
            // The global value is the fallback for the per-user key, so a user with no entry of
            // their own inherits the last saved value.
            val globalEnabled = resolveVoiceEnabled(storage.get(voiceStorageKey, defaultValue), defaultValue)
            if (userId <= 0L) {
                globalEnabled
            } else {
                resolveVoiceEnabled(storage.get(storageKeyForUser(userId), globalEnabled), globalEnabled)
            }
        } catch (error: Exception) {
            logger.warn("[UserVoiceService] getVoiceFromLocal failed", error.message)
            defaultValue
        }
    }

    private fun saveVoice(enabled: Boolean, userId: Long = resolveUserId()) {
        val storage = StorageUtil.getInstance()
        if (userId > 0L) {
            storage.put(storageKeyForUser(userId), enabled)
        }
        // The global key is written on every save, so the last saved user's value becomes the
        // default for users without their own entry.
        storage.put(voiceStorageKey, enabled)
    }

    private suspend fun fetchRemoteVoice(userId: Long, fallbackValue: Boolean): Boolean? {
        return try {
            val response: Map<String, Any?> = httpManager.post("user/get/msgVoice?", UserIdRequest(userId).toMap())
            val code = responseCode(response)
            if (code != 200) {
                logger.warn("[UserVoiceService] getMsgVoice failed code=$code msg=${asString(response["msg"])}")
                return null
            }
            // The local value is the default when data holds no usable field, so a response with
            // empty data still counts as success and gets saved.
            resolveVoiceEnabled(response["data"], fallbackValue)
        } catch (error: Exception) {
            logger.warn("[UserVoiceService] getMsgVoice error", error.message)
            null
        }
    }

    /**
     * 获取消息播音设置；服务端返回有效结果时，以服务端结果覆写本地。
     */
    suspend fun getMsgVoice(): Boolean {
        val userId = resolveUserId()
        val localValue = getVoiceFromLocal(true, userId)
        if (userId <= 0L) {
            return localValue
        }
        if (syncing) {
            return localValue
        }

        syncing = true
        return try {
            val remoteValue = fetchRemoteVoice(userId, localValue)
            // Only a non-null remote value is saved; a failed fetch returns null, leaves storage
            // untouched and the local value is returned.
            remoteValue?.also { saveVoice(it, userId) } ?: localValue
        } finally {
            syncing = false
        }
    }

    /**
     * 切换消息播音设置。
     */
    suspend fun toggleMsgVoiceResult(currentValue: Boolean? = null): UserVoiceToggleResult {
        val userId = resolveUserId()
        // Flips the value the caller passes in; without one, it flips the stored value, which
        // defaults to true.
        val baseValue = currentValue ?: getVoiceFromLocal(true, userId)
        val targetValue = !baseValue
        if (userId <= 0L) {
            saveVoice(targetValue, userId)
            return UserVoiceToggleResult(success = true, enabled = targetValue)
        }

        return try {
            // The request carries only the user id, so the server decides the new state;
            // targetValue is the guess used when data is missing or unusable.
            val response: Map<String, Any?> = httpManager.post("user/open/msgVoice?", UserIdRequest(userId).toMap())
            val code = responseCode(response)
            if (code != 200) {
                logger.warn("[UserVoiceService] toggleMsgVoice failed code=$code msg=${asString(response["msg"])}")
                // Nothing is saved on failure, and enabled reports the unchanged base value.
                return UserVoiceToggleResult(success = false, enabled = baseValue)
            }

            val resolvedValue = if (response.containsKey("data")) {
                resolveVoiceEnabled(response["data"], targetValue)
            } else {
                targetValue
            }
            saveVoice(resolvedValue, userId)
            UserVoiceToggleResult(success = true, enabled = resolvedValue)
        } catch (error: Exception) {
            logger.warn("[UserVoiceService] toggleMsgVoice error", error.message)
            UserVoiceToggleResult(success = false, enabled = baseValue)
        }
    }

    suspend fun toggleMsgVoice(): Boolean {
        // Returns only enabled; after a failed toggle this is the unchanged base value.
        return toggleMsgVoiceResult().enabled
    }

    /**
     * 读取本地语音开关，不请求网络。
     */
    suspend fun isMessageVoiceEnabled(defaultValue: Boolean = true): Boolean {
        // Uses the resolved user id, so the user's own key is read whenever a user is present.
        return getVoiceFromLocal(defaultValue)
    }
}
