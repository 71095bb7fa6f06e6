/*
 * Suspending wrapper that hands the permission refresh to bookService and returns whatever that
 * call returns.
 */
package cn.valrorio.shop.pages.shop.share.shop

import cn.valrorio.common.services.bookService

suspend fun refreshBookPermissions() = bookService.refreshPermissions()
