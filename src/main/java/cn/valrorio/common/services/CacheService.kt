/*
 * Stores string values in memory under trimmed keys, and the whole program shares one lazily
 * created instance. Every set, get, remove and clear locks the map. Expired entries are removed
 * only when get or has looks them up.
 */
package cn.valrorio.common.services

/**
 * 缓存条目，expireTime 为 0 表示永不过期
 */
private data class CacheItem(
    val key: String,
    val value: String,
    val expireTime: Long
)

/**
 * 内存缓存服务
 */
class CacheService private constructor() {
    private val cache = mutableMapOf<String, CacheItem>()

    fun set(key: String, value: String, expireSeconds: Long = 0) {
        val trimmedKey = key.trim()
        // A blank key is ignored, so nothing is ever stored under an empty key.
        if (trimmedKey.isEmpty()) return
        // A zero or negative expireSeconds stores 0, which means the entry never expires. For
        // example, 60 gives the current time plus 60000 ms.
        val expireTime = if (expireSeconds > 0) {
            System.currentTimeMillis() + expireSeconds * 1000
        } else {
            0
        }
        synchronized(cache) {
            cache[trimmedKey] = CacheItem(
                key = trimmedKey,
                value = value,
                expireTime = expireTime
            )
        }
    }

    fun get(key: String): String? {
        val trimmedKey = key.trim()
        if (trimmedKey.isEmpty()) return null
        synchronized(cache) {
            val item = cache[trimmedKey] ?: return null
            // An expired entry is evicted while it is being read, so both get and has report it as
            // absent.
            if (isExpired(item)) {
                cache.remove(trimmedKey)
                return null
            }
            return item.value
        }
    }

    fun remove(key: String) {
        val trimmedKey = key.trim()
        if (trimmedKey.isEmpty()) return
        synchronized(cache) {
            cache.remove(trimmedKey)
        }
    }

    fun clear() {
        synchronized(cache) {
            cache.clear()
        }
    }

    fun has(key: String): Boolean {
        // Stored values are never null, so null here means the key is missing, expired or blank.
        return get(key) != null
    }

    private fun isExpired(item: CacheItem): Boolean {
        // Expiry is inclusive: at exactly expireTime the entry already counts as expired.
        return item.expireTime > 0 && System.currentTimeMillis() >= item.expireTime
    }

    companion object {
        @Volatile
        private var instance: CacheService? = null

        fun getInstance(): CacheService {
            // Double-checked locking: @Volatile makes an instance published inside the lock
            // visible to other threads.
            return instance ?: synchronized(this) {
                instance ?: CacheService().also { instance = it }
            }
        }
    }
}
