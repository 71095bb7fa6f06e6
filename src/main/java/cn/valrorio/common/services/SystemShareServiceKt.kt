/*
 * Exposes the share singleton as a top-level property and as a getter whose JVM name is fixed for
 * Java callers.
 */
@file:JvmName("SystemShareServiceKt")

package cn.valrorio.common.services

/**
 * Holds the same directory name that SystemShareService downloads into.
 */
private const val SHARE_CACHE_DIR = "system_share"

/**
 * 系统分享服务单例
 */
val systemShareService = SystemShareService.getInstance()
@JvmName("getSystemShareServiceCall") fun getSystemShareService() = systemShareService
