/*
 * Builds the scrolling list of maintenance records. MaintainRefresherContent owns the LazyColumn
 * and its bottom padding, then hands that column's LazyListScope to MaintainLazyListContent.
 * MaintainLazyListContent adds one keyed row per record and a single footer row after them. The
 * record list, footer flag, detailShow and pageId all arrive as state holders owned by the caller.
 * Their values are read while the list content runs, so the caller updates the list by writing to
 * those holders, not by passing new arguments.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.discover.R
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.FormatUtil
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.material3.CircularProgressIndicator
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A top-level private value: it is created once when the file is loaded and is shared by every
 * function in this file, so all their log lines carry the same tag.
 */
private val logger = Logger("DiscoverReportRecordsMaintain")

/**
 * The BoxScope receiver means this can only be called from inside a Box. listState comes from the
 * caller, so the scroll position outlives recomposition here and the caller can watch it. The
 * holders are passed as MutableState rather than plain values, so the list picks up their current
 * values whenever its content is rebuilt.
 */
@Composable
private fun BoxScope.MaintainRefresherContent(
    paddingBottom: Dp,
    listState: LazyListState,
    selected: MutableState<List<MaintainRecordItem>>,
    bookId: Long,
    onItemClick: (MaintainRecordItem, Int) -> Unit,
    showFooter: MutableState<Boolean>,
    detailShow: MutableState<Boolean>,
    pageId: MutableLongState,
) {
    // Bottom padding lets the last row and the footer scroll clear of anything overlaying the
    // list's bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = paddingBottom),
    ) {
        // Inside the LazyColumn content lambda, this is the LazyListScope. Passing it as scope
        // lets a plain, non-extension function add items to the list. Because selected.value is
        // read during this call, a new record list makes the lambda run again, and the rows are
        // rebuilt from the new list.
        MaintainLazyListContent(
            selected = selected,
            bookId = bookId,
            onItemClick = onItemClick,
            detailShow = detailShow,
            pageId = pageId,
            showFooter = showFooter,
            scope = this,
        )
    }
}

/**
 * This is not composable: it only registers item descriptions with the scope, and each row is
 * composed later when its item lambda runs. With an empty list it registers nothing, not even the
 * footer, so the column shows no rows at all.
 */
private fun MaintainLazyListContent(
    selected: MutableState<List<MaintainRecordItem>>,
    bookId: Long,
    onItemClick: (MaintainRecordItem, Int) -> Unit,
    detailShow: MutableState<Boolean>,
    pageId: MutableLongState,
    showFooter: MutableState<Boolean>,
    scope: LazyListScope,
) {
    // Both the key lambda and the item content index this one snapshot, so a key and its content
    // always come from the same list.
    val items = selected.value
    // LazyColumn throws if two records produce equal keys, so MaintainItemKey must differ for
    // every record in one list. Stable keys let a row keep its remembered state when its position
    // changes. For example, if the record at index 3 moves to index 0, its row still keeps that
    // state.
    scope.items(
        count = items.size,
        key = { index -> MaintainItemKey(items[index]) },
    ) { index ->
        MaintainItemContent(
            item = items[index],
            bookId = bookId,
            onItemClick = onItemClick,
            detailShow = detailShow,
            pageId = pageId,
        )
    }
    // The footer is only appended once the list has records
    if (selected.value.isNotEmpty()) {
        // A fixed key keeps the footer's identity stable while records above it are added or
        // removed.
        scope.item(key = "maintain_footer") {
            // showFooter is read inside the item, so a change to it recomposes only the footer.
            MaintainFooterItem(showFooter.value)
        }
    }
}
