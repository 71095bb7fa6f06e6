/*
 * Renders one row of an indexed lazy list of follow-person status items through the Compose
 * composer. Each call records whether the scope and index changed and skips the row when the
 * composer allows. Otherwise it looks up the item, derives the bind and lose-pool flags from the
 * route state, and reuses or rebuilds a remembered click callback that routes to onStatusClick
 * before emitting FollowPersonStatusRow.
 */
package cn.valrorio.book.pages.book.customer.follow_person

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
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

private class FollowPersonItemContent(
  private val items: List<FollowPersonStatusItem>,
  private val routeState: FollowPersonRouteState,
  private val latestOnBackState: State<() -> Unit>,
  private val latestOnNavigateState: State<(String, Map<String, Any?>?) -> Unit>,
  private val soldBindCallbackId: String,
  private val lostSummaryCallbackId: String,
  private val scope: CoroutineScope,
  private val storage: StorageUtil,
  private val latestOnBackDeltaState: State<(Int) -> Unit>,
  private val logger: Logger,
  private val submittingState: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    lazyItemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
    // Track which of the scope and index arguments changed so the row can be skipped.
    var dirty = changed
    // When the caller left these bits unset, the composer decides: 0b0100 marks the scope changed,
    // 0b0010 unchanged.
    if (changed and 0b0110 == 0) {
      dirty = dirty or if (composer.changed(lazyItemScope)) 0b0100 else 0b0010
    }
    // The index uses bits 0b00110000 the same way.
    if (changed and 0b00110000 == 0) {
      dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
    }
    // Skipping needs bits 0x80, 0x10 and 0x02 set and bit 0 clear; for example, changed = 0 with
    // nothing changed gives dirty 0b00010010, which differs from 0b10010010, so the row still
    // runs.
    if (composer.shouldExecute(
        dirty and 0b10010011 != 0b10010010,
        dirty and 0b0001,
      )
    ) {
      if (isTraceInProgress()) {
        traceEventStart(
          2039820996,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
        )
      }
      // Throws if index is outside items, so the list size and the item count must stay in step.
      val item = items[index]
      composer.startReplaceGroup(711276080)
      sourceInformation(composer, "CN(item)*565@20829L23,561@20547L327:FollowPerson.kt#c4euq8")
      // Example: with actionType "移动", isBindActive is false and isLosePool is true; otherwise
      // binding is active only for items whose type equals the customer's.
      val isBindActive =
        routeState.actionType != "移动" && item.type == routeState.customer.type
      val isLosePool = routeState.actionType == "移动"
      sourceInformationMarkerStart(composer, 1546973763, "CC(remember):FollowPerson.kt#9igjgp")
      // Any changed captured input invalidates the cached callback; scope, storage and logger are
      // compared by instance, the rest by equality.
      val invalid =
        composer.changed(routeState) or
          composer.changed(latestOnBackState) or
          composer.changed(latestOnNavigateState) or
          composer.changed(soldBindCallbackId) or
          composer.changed(lostSummaryCallbackId) or
          composer.changedInstance(scope) or
          composer.changedInstance(storage) or
          composer.changed(latestOnBackDeltaState) or
          composer.changedInstance(logger) or
          composer.changed(item)
      val rememberedValue = composer.rememberedValue()
      @Suppress("UNCHECKED_CAST")
      val onClick = (if (invalid || rememberedValue === Composer.Companion.Empty) {
        val newValue: () -> Unit = {
          onStatusClick(
            routeState = routeState,
            soldBindCallbackId = soldBindCallbackId,
            lostSummaryCallbackId = lostSummaryCallbackId,
            latestOnBackState = latestOnBackState,
            latestOnNavigateState = latestOnNavigateState,
            scope = scope,
            submittingState = submittingState,
            logger = logger,
            storage = storage,
            latestOnBackDeltaState = latestOnBackDeltaState,
            item = item,
          )
        }
        composer.updateRememberedValue(newValue)
        newValue
      } else {
        rememberedValue
      }) as () -> Unit
      sourceInformationMarkerEnd(composer)
      FollowPersonStatusRow(
        item,
        isBindActive,
        isLosePool,
        onClick,
        composer,
        0,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Nothing relevant changed, so the composer keeps the row's previous output.
      composer.skipToGroupEnd()
    }
  }
}
