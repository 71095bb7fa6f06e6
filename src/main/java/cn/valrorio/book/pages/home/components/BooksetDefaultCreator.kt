/*
 * Creates a default bookset named after the current bookset and returns whether the service call
 * succeeded.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.booksetService
import cn.valrorio.common.services.booksetManagerService

/**
 * 创建默认账套
 */
suspend fun createDefaultBooksetSuccess(): Boolean {
    val booksetName = booksetManagerService.bookset.name
    return booksetService.createDefaultBookset(booksetName)
}
