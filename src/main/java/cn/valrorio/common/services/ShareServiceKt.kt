/*
 * Exposes the shared ShareService instance as a top-level value.
 */
package cn.valrorio.common.services

val shareService: ShareService = ShareService.getInstance()
/**
 * The property's own JVM getter is already `getShareService`, so this function needs a different
 * JVM name.
 */
@JvmName("getShareServiceCall") fun getShareService() = shareService
