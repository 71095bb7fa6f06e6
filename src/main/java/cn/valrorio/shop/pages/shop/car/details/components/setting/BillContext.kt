package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList

// What the report rows of the setting tab hand to the pages they open: the scroll memory key and list, and the
// one-shot callback names still waiting.
internal class BillContext(val cacheKey: String, val listState: LazyListState, val eventCallbacks: SnapshotStateList<String>)
