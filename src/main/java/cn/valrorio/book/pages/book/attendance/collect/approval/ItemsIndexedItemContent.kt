/*
 * Renders one row of a lazy approval list: it reads the item at the given index, keeps a click
 * handler for it and draws it with CollectApprovalRow. Change bits for the scope and the index are
 * worked out first, and they decide whether the body runs or the group is skipped. The click
 * handler is kept across recompositions and is rebuilt only when its inputs change.
 */
package cn.valrorio.book.pages.book.attendance.collect.approval

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.UserInfo
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class ItemsIndexedItemContent(
    private val items: List<CollectApprovalStatisticItem>,
    private val coroutineScope: CoroutineScope,
    private val logger: Logger,
    private val latestOnNavigateDelegate: State<(target: String, args: Map<String, Any?>) -> Unit>,
    private val userDelegate: MutableState<UserInfo>,
    private val currentBookDelegate: MutableState<Book>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("ktlint:standard:function-naming")
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var mask = changed
        // A zero slot means the caller gave no change information, so the composer is asked: 0x4
        // marks the scope as changed and 0x2 as unchanged.
        if ((changed and 0x6) == 0) {
            mask = mask or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            mask = mask or if (composer.changed(index)) 0x20 else 0x10
        }
        // For example, changed = 0 with the scope and index both unchanged gives mask 0x12, and
        // 0x12 and 0x93 is 0x12, which is not 0x92, so the body runs.
        if (composer.shouldExecute((mask and 0x93) != 0x92, mask and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, mask, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val item = items[index]
            composer.startReplaceGroup(-515921118)
            sourceInformation(composer, "CN(item)*262@9206L21,260@9107L146:Approval.kt#ddnfzj")
            sourceInformationMarkerStart(composer, 1923023076, "CC(remember):Approval.kt#9igjgp")
            val invalid = composer.changedInstance(coroutineScope) or composer.changedInstance(logger) or
                composer.changed(latestOnNavigateDelegate) or composer.changed(item)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet. userDelegate and currentBookDelegate are
            // not part of this check, so replacing only those keeps the old handler.
            if (invalid || remembered === Composer.Empty) {
                remembered = {
                    onItemClick(coroutineScope, logger, userDelegate, currentBookDelegate, latestOnNavigateDelegate, item)
                }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            CollectApprovalRow(item, onClick, composer, 0)
            // Closes the replace group opened above; the two calls must stay paired or the
            // composition's group structure breaks.
            composer.endReplaceGroup()
            if (isTraceInProgress()) { traceEventEnd() }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
