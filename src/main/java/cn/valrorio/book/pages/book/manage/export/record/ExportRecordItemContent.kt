/*
 * Renders one export record from the held list as a card, choosing the button color from the
 * record's status and wiring a download callback that captures the shared coroutine scope and
 * logger.
 */
package cn.valrorio.book.pages.book.manage.export.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * 单条导出记录卡片的渲染闭包。
 *
 * 状态为 -1 或 1 时按钮使用灰色，其余状态使用红色。
 */
internal class ExportRecordItemContent(
    private val items: List<ExportRecordItem>,
    private val cardBg: Color,
    private val titleColor: Color,
    private val redColor: Color,
    private val grayButtonColor: Color,
    private val dividerColor: Color,
    private val scope: CoroutineScope,
    private val logger: Logger,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val item = items[index]
        // Status -1 or 1 maps to the gray button; any other status, e.g. 0 or 2, maps to red.
        val statusColor = when (item.status) {
            -1,
            1,
            -> grayButtonColor
            else -> redColor
        }
        // The download lambda is remembered with scope, logger and item as keys, so recomposition
        // reuses it until one of them changes.
        ExportRecordCard(
            item = item,
            cardBg = cardBg,
            titleColor = titleColor,
            redColor = redColor,
            buttonColor = statusColor,
            buttonTextColor = Color.White,
            dividerColor = dividerColor,
            onDownload = remember(scope, logger, item) { { downloadRecord(scope, logger, item) } },
        )
    }
}
