/*
 * Exposes the single cache instance as a top-level property and function.
 */
@file:JvmName("CacheServiceKt")

package cn.valrorio.common.services

val cacheService: CacheService = CacheService.getInstance()
@JvmName("getCacheServiceCall") fun getCacheService() = cacheService
