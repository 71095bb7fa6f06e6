package cn.valrorio.book.pages.book.common.appr_filter

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

/** 按当前是否隐藏关联账本加载审批筛选数据。 */
internal suspend fun loadedData(
    bookId: Long,
    logger: Logger,
    hideLinks: MutableState<Boolean>
): ApprFilterLoadedData = loadApprFilterData(
    bookId = bookId,
    hideLinks = readHideLinks(hideLinks),
    logger = logger
)
