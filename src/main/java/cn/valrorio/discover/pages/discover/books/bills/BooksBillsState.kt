package cn.valrorio.discover.pages.discover.books.bills

import cn.valrorio.common.services.getBookManagerService

internal data class BooksBillsState(
    val info: SendInfo = SendInfo(),
    val scene: ShareScene = ShareScene.CarMaintain,
) {
    // Falls back to the current book when no positive book id was passed in.
    val requestBookId: Long
        get() = info.bookId.takeIf { it > 0L } ?: getBookManagerService().currentBookId
}
