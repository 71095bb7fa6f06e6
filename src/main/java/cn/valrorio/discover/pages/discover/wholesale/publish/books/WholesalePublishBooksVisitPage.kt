/*
 * Calls visitPage on the system service with a fixed page number, returning its Int result.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.books

import cn.valrorio.common.services.getSystemService

/**
 * 访问系统服务页面
 */
suspend fun wholesalePublishBooksVisitPage(): Int {
    return getSystemService().visitPage(53)
}
