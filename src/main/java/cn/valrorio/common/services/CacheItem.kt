package cn.valrorio.common.services

/**
 * 缓存项
 */
data class CacheItem(
    val key: String,
    val value: String,
    val expireTime: Long
)
