/*
 * Wraps onApproval for one list item and passes every argument through unchanged by name. It adds
 * no logic of its own. The caller's state holders, such as setType, setItem, isSet and result, are
 * handed over as the same objects. Any write made to them inside onApproval is therefore seen
 * directly by the UI that owns them.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * Returns whatever onApproval returns. The named arguments mean that reordering parameters here
 * cannot swap values of the same type, such as the several MutableState<String> holders.
 */
internal suspend fun onApprovalAction(
    item: StatisticsListItem,
    selectedType: MutableState<String?>,
    setType: MutableState<String>,
    setItem: MutableState<StatisticsListItem?>,
    result: MutableState<String>,
    isSet: MutableState<Boolean>,
    target: MutableState<MyCollectTargetUser>,
    userId: MutableState<Long>,
    logger: Logger,
    currentBook: MutableState<Book?>,
    groups: MutableState<List<MyCollectGroupNode>>,
    attendanceSetting: MutableState<MyCollectAttendanceSetting>,
    latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>,
    scope: CoroutineScope
) = onApproval(
    selectedType = selectedType,
    setType = setType,
    setItem = setItem,
    result = result,
    isSet = isSet,
    target = target,
    userId = userId,
    logger = logger,
    currentBook = currentBook,
    groups = groups,
    attendanceSetting = attendanceSetting,
    latestOnNavigate = latestOnNavigate,
    scope = scope,
    item = item
)
