/*
 * Renders a single row of a lazily built payment-record list: an optional date header stacked
 * above a pressable record card. The constructor gathers the colors and the shared state holders
 * (records, page number, last-page and loaded flags, scroll state, pressed-record key and
 * transition request id) so each row can be drawn from just an index. The composable invoke reads
 * the item, draws the header and card, and passes every state holder to
 * RecordsPageOpenRecordAction, which becomes the card's click handler.
 */
package cn.valrorio.payment.pages.payment.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

/**
 * 渲染记录列表项。
 *
 * @param items 当前展示的记录列表。
 * @param primaryTextColor 主文本颜色。
 * @param recordsList 记录列表状态。
 * @param cardBackground 卡片背景颜色。
 * @param pressedBackground 卡片按压背景颜色。
 * @param secondaryTextColor 次级文本颜色。
 * @param priceColor 金额颜色。
 * @param invoiceProgressColor 发票进度色。
 * @param navigationTransitionRequestId 导航转场请求状态。
 * @param cacheKey 页面缓存键。
 * @param pageNum 当前分页页码。
 * @param isLastPage 是否已到最后一页。
 * @param loaded 是否已完成加载。
 * @param listState 列表滚动状态。
 * @param navigationPressedRecordKey 当前按压记录键状态。
 * @param coroutineScope 协程作用域。
 * @param onNavigate 导航回调。
 */
internal class RecordsPageItemContent(
    private val items: List<PaymentRecordItem>,
    private val primaryTextColor: Color,
    private val recordsList: MutableState<List<PaymentRecordItem>>,
    private val cardBackground: Color,
    private val pressedBackground: Color,
    private val secondaryTextColor: Color,
    private val priceColor: Color,
    private val invoiceProgressColor: Color,
    private val navigationTransitionRequestId: MutableLongState,
    private val cacheKey: String,
    private val pageNum: MutableIntState,
    private val isLastPage: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
    private val listState: LazyListState,
    private val navigationPressedRecordKey: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) {
    /**
     * As a member extension on LazyItemScope, this can only be called where both this instance and
     * a lazy item scope are receivers, for example content(index) inside an item builder.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be valid for items, or this throws IndexOutOfBoundsException. The same
        // index is also used on recordsList.value below, so both lists are expected to have the
        // same order.
        val item = items[index]
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Whether to show the header depends on the whole recordsList.value at this index, not
            // on the item alone, so neighbouring records can affect it.
            if (shouldShowDateHeader(recordsList.value, index)) RecordDateHeader(
                item.date,
                primaryTextColor
            )
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopCenter
            ) {
                // This key ties the card to the shared pressed-record state, so it must be
                // computed the same way wherever that state is set.
                val pressKey = pressKey(item, index)
                // At most one card shows as pressed, the one whose key equals the shared state; an
                // empty state (none opening) matches none.
                val isPressed = navigationPressedRecordKey.value == pressKey
                // The click action is rebuilt only when a key changes. State holders compare by
                // instance, so later changes to their values do not rebuild it; the action reads
                // them through the holders instead. The colors are left out because the action
                // does not take them.
                val onClick = remember(
                    navigationTransitionRequestId,
                    cacheKey,
                    recordsList,
                    pageNum,
                    isLastPage,
                    loaded,
                    listState,
                    navigationPressedRecordKey,
                    coroutineScope,
                    onNavigate,
                    item,
                    index
                ) {
                    RecordsPageOpenRecordAction(
                        item = item,
                        index = index,
                        scope = coroutineScope,
                        navigationTransitionRequestId = navigationTransitionRequestId,
                        cacheKey = cacheKey,
                        listState = listState,
                        recordsList = recordsList,
                        pageNum = pageNum,
                        isLastPage = isLastPage,
                        loaded = loaded,
                        navigationPressedRecordKey = navigationPressedRecordKey,
                        onNavigate = onNavigate
                    )
                }
                // When pressed is true, the card uses pressedBackground instead of cardBackground.
                RecordCard(
                    item = item,
                    cardBackground = cardBackground,
                    pressedBackground = pressedBackground,
                    primaryTextColor = primaryTextColor,
                    secondaryTextColor = secondaryTextColor,
                    priceColor = priceColor,
                    invoiceProgressColor = invoiceProgressColor,
                    pressed = isPressed,
                    onClick = onClick
                )
            }
        }
    }
}
