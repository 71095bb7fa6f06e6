/*
 * Provides an app-wide key-value store over one private SharedPreferences file, reached through a
 * lazily created singleton. Typed get and put choose the preference type from the runtime class of
 * the value or default. AppConfig is kept as one JSON string, with maps, iterables and arrays
 * converted recursively to org.json on write and back to maps and lists on read. Failures are
 * caught and become the default, null or false.
 */
package cn.valrorio.core.utils

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class StorageUtils private constructor(context: Context) {
    companion object {
        private const val PREF_NAME = "valrorio_storage"
        private const val KEY_APP_CONFIG = "AppConfig"

        /**
         * Volatile lets the unlocked first read in getInstance see an instance fully published by
         * another thread.
         */
        @Volatile private var INSTANCE: StorageUtils? = null

        // 仅首次初始化时必须传入 Context
        fun getInstance(context: Context? = null): StorageUtils {
            val ctx = context
            // The second check inside the lock stops two racing first callers from both creating
            // an instance; after that, callers may omit the context.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    if (ctx == null) {
                        throw IllegalStateException("[StorageUtils] Context is required for first initialization")
                    }
                    // Only the application context is held, so the singleton never retains an
                    // activity.
                    val inst = StorageUtils(ctx.applicationContext)
                    INSTANCE = inst
                    inst
                }
            }
        }
    }

    private val logger = Logger("StorageUtils")
    private val pref = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getSync(
        key: String,
        defaultValue: Any,
    ): Any? {
        return try {
            // The default's type picks the getter; if the stored value has another type,
            // SharedPreferences throws ClassCastException and the default is returned. Any other
            // default type is read as a string, so the result can be a String rather than the
            // default's type.
            when (defaultValue) {
                is String -> pref.getString(key, defaultValue) ?: defaultValue
                is Int -> pref.getInt(key, defaultValue)
                is Long -> pref.getLong(key, defaultValue)
                is Float -> pref.getFloat(key, defaultValue)
                is Boolean -> pref.getBoolean(key, defaultValue)
                else -> {
                    // 默认按 String 存取
                    pref.getString(key, null) ?: defaultValue
                }
            }
        } catch (e: Exception) {
            logger.error("[StorageUtils] getSync error", e.message)
            defaultValue
        }
    }

    // 专用于 AppConfig 的读写（以 JSON 字符串形式存储）
    fun setAppConfig(config: Any) {
        try {
            // A String is stored as given; getAppConfig can read it back only if it is a JSON
            // object, and the same holds for the toString text of other types.
            val jsonString = when (config) {
                is String -> config
                is Map<*, *> -> mapToJson(config)
                else -> config.toString()
            }
            pref.edit().putString(KEY_APP_CONFIG, jsonString).apply()
        } catch (e: Exception) {
            logger.error("[StorageUtils] setAppConfig error", e.message)
        }
    }

    fun getAppConfig(): Map<String, Any?>? {
        return try {
            // A missing key returns null; text that is not a JSON object makes JSONObject throw,
            // which also yields null.
            val jsonString = pref.getString(KEY_APP_CONFIG, null) ?: return null
            jsonToMap(jsonString)
        } catch (e: Exception) {
            logger.error("[StorageUtils] getAppConfig error", e.message)
            null
        }
    }

    fun put(
        key: String,
        value: Any,
    ): Boolean {
        return try {
            val editor = pref.edit()
            // Only these five types keep their type; a Double 1.5 is stored as the string "1.5"
            // and must be read with a String default.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                else -> editor.putString(key, value.toString())
            }
            // apply queues the write without waiting for disk, so true only means nothing threw
            // while queuing.
            editor.apply()
            true
        } catch (e: Exception) {
            logger.error("[StorageUtils] put error", e.message)
            false
        }
    }

    fun get(
        key: String,
        defaultValue: Any,
    ): Any? {
        // Same lookup as getSync, except that failures return the default without logging.
        return try {
            when (defaultValue) {
                is String -> pref.getString(key, defaultValue) ?: defaultValue
                is Int -> pref.getInt(key, defaultValue)
                is Long -> pref.getLong(key, defaultValue)
                is Float -> pref.getFloat(key, defaultValue)
                is Boolean -> pref.getBoolean(key, defaultValue)
                else -> pref.getString(key, null) ?: defaultValue
            }
        } catch (e: Exception) {
            defaultValue
        }
    }

    fun delete(key: String): Boolean {
        return try {
            pref.edit().remove(key).apply()
            true
        } catch (e: Exception) {
            logger.error("[StorageUtils] delete error", e.message)
            false
        }
    }

    fun clear(): Boolean {
        return try {
            pref.edit().clear().apply()
            true
        } catch (e: Exception) {
            logger.error("[StorageUtils] clear error", e.message)
            false
        }
    }

    private fun mapToJson(map: Map<*, *>): String {
        val json = JSONObject()
        // Keys become text via toString, so a null key is stored as "null" and keys with equal
        // text overwrite each other.
        map.forEach { (k, v) ->
            json.put(k.toString(), toJsonValue(v))
        }
        return json.toString()
    }

    private fun jsonToMap(jsonString: String): Map<String, Any?> {
        val obj = JSONObject(jsonString)
        return toMap(obj)
    }

    private fun toJsonValue(value: Any?): Any {
        return when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject().apply {
                value.forEach { (kk, vv) -> put(kk.toString(), toJsonValue(vv)) }
            }
            is Iterable<*> -> JSONArray().apply {
                value.forEach { item -> put(toJsonValue(item)) }
            }
            is Array<*> -> JSONArray().apply {
                value.forEach { item -> put(toJsonValue(item)) }
            }
            else -> value
        }
    }

    private fun toMap(obj: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // opt yields JSONObject.NULL for an explicit JSON null, which fromJsonValue turns into
            // null.
            val value = obj.opt(key)
            map[key] = fromJsonValue(value)
        }
        return map
    }

    private fun toList(array: JSONArray): List<Any?> {
        val list = mutableListOf<Any?>()
        for (i in 0 until array.length()) {
            val value = array.opt(i)
            list.add(fromJsonValue(value))
        }
        return list
    }

    /**
     * Recursing through toMap and toList rebuilds nested objects and arrays; numbers come back in
     * the type the parser chose, so a written Long may read back as an Int.
     */
    private fun fromJsonValue(value: Any?): Any? {
        return when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> toMap(value)
            is JSONArray -> toList(value)
            else -> value
        }
    }
}
