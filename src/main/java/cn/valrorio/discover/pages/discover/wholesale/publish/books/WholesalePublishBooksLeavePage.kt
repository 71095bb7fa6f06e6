/*
 * Asks the system service to leave the page with the given id.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.books

import cn.valrorio.common.services.getSystemService

/**
 * 离开页面
 */
suspend fun wholesalePublishBooksLeavePage(leavingPageId: Int) {
    getSystemService().leavePage(leavingPageId)
}
