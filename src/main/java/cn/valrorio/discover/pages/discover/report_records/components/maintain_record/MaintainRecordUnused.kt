/*
 * Declares the row model of a maintenance-record list and renders it in a LazyColumn, keyed by
 * each item's stableKey and followed by a footer. MaintainRecordRefresher hands its states to
 * maintainRecordItems, which builds one MaintainRecordRow for each item. The shared offsetState
 * and idState objects, bookId and the click callback are passed unchanged to every row.
 * reloadWithRefresh is a fixed-flag entry into reportRecordsReload.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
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
import kotlinx.coroutines.launch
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import androidx.annotation.DrawableRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.utils.FormatUtil
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.material3.CircularProgressIndicator
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Module-wide logger, tagged with this fixed name so its output can be told apart from other
 * screens.
 */
private val logger = Logger("DiscoverReportRecordsMaintainRecord")

/**
 * Contact shown with a record or sub-record, as a name and a phone string.
 */
internal data class MaintainRecordUser(
    val name: String,
    val phone: String
)

internal data class MaintainRecordSubItem(
    @param:DrawableRes val maintainRecordIcon: Int,
    val date: String,
    val user: MaintainRecordUser
)

/**
 * One list entry. Every display field is a preformatted String, and hasOrder is the only flag.
 * maintainRecord is nullable, so code that reads the nested entry must handle an item that has
 * none.
 */
internal data class MaintainRecordItem(
    @param:DrawableRes val brandLogo: Int,
    val sellerType: String,
    val brand: String,
    val model: String,
    val vin: String,
    val score: String,
    val result: String,
    val riskLevel: String,
    val hasOrder: Boolean,
    val maintainRecordTip: String,
    val date: String,
    val user: MaintainRecordUser,
    val maintainRecord: MaintainRecordSubItem?
)

/**
 * Each state is a mutable holder passed by reference, so whatever reportRecordsReload writes into
 * pageIndex, loading, refreshing, hasMore, empty, error or loaded is seen by every caller that
 * holds the same objects.
 */
private fun reloadWithRefresh(
  pageIndex: MutableIntState,
  loading: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  scope: CoroutineScope,
  hasMore: MutableState<Boolean>,
  pageSize: MutableIntState,
  bookId: Long,
  empty: MutableState<Boolean>,
  error: MutableState<Boolean>,
  loaded: MutableState<Boolean>
) {
  // Forwards every argument unchanged, in order, with true as the trailing flag.
  reportRecordsReload(
    pageIndex,
    loading,
    refreshing,
    scope,
    hasMore,
    pageSize,
    bookId,
    empty,
    error,
    loaded,
    true
  )
}

/**
 * BoxScope receiver lets this list be placed inside a caller's Box. footerState, offsetState and
 * idState are state objects rather than plain values, so writes made elsewhere reach the list
 * without new arguments.
 */
@Composable
private fun BoxScope.MaintainRecordRefresher(
  bottomPadding: Dp,
  listState: LazyListState,
  itemsState: MutableState<List<MaintainRecordItem>>,
  bookId: Long,
  onItemClick: (MaintainRecordItem, Int) -> Unit,
  footerState: MutableState<Boolean>,
  offsetState: MutableState<Int>,
  idState: MutableLongState
) {
  // contentPadding adds bottomPadding of empty space after the last entry inside the scrolling
  // content, so that entry can scroll past the bottom edge instead of shrinking the viewport.
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    state = listState,
    contentPadding = PaddingValues(bottom = bottomPadding),
    content = {
      maintainRecordItems(itemsState, bookId, onItemClick, offsetState, idState)
      if (itemsState.value.isNotEmpty()) {
        // The footer's fixed key must never equal any item's stableKey. The footer is added only
        // when the list has items, so an empty list renders nothing.
        item(key = "maintain_record_footer") {
          // footerState.value is read here, inside the footer's own item content, rather than in
          // the caller, so the footer picks up changes to it when it recomposes.
          MaintainRecordFooter(footerState.value)
        }
      }
    }
  )
}

/**
 * LazyListScope extension so it can add its entries straight into the LazyColumn built by
 * MaintainRecordRefresher, before the footer.
 */
private fun LazyListScope.maintainRecordItems(
  state: MutableState<List<MaintainRecordItem>>,
  bookId: Long,
  onItemClick: (MaintainRecordItem, Int) -> Unit,
  offsetState: MutableState<Int>,
  idState: MutableLongState
) {
  // The list is read once, so the key lambda and every row use the same snapshot. Keys come from
  // stableKey, and LazyColumn throws if two items share a key.
  val list = state.value
  // Index-based items call: the index passed to itemContent runs from 0 until list.size of the
  // captured list, so list[index] stays in range even if state is replaced meanwhile.
  items(
    count = list.size,
    key = { list[it].stableKey },
    itemContent = { index ->
      val item = list[index]
      MaintainRecordRow(
        item = item,
        bookId = bookId,
        onItemClick = onItemClick,
        offsetState = offsetState,
        idState = idState
      )
    }
  )
}

/**
 * Every row receives the same offsetState and idState objects, so any value written there is
 * shared by all rows, not kept per item.
 */
@Composable
private fun LazyItemScope.MaintainRecordRow(
  item: MaintainRecordItem,
  bookId: Long,
  onItemClick: (MaintainRecordItem, Int) -> Unit,
  offsetState: MutableState<Int>,
  idState: MutableLongState
) {
}
