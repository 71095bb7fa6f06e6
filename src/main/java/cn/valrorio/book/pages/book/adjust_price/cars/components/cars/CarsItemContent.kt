/*
 * Renders one car row of a lazy list. It takes the row's item by index, works out which status to
 * show, builds a click callback with CarsItemClickHandler, and hands all three to ShopItem.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.CarsItemContent(
  items: List<ShopCar>,
  index: Int,
  readOnly: Boolean,
  centerPriceContent: Boolean,
  currentStatus: String,
  shop: MutableState<Shop?>,
  latestOnNavigate: State<(screen: String, args: Map<String, Any?>?) -> Unit>,
  scope: CoroutineScope,
  storeId: Long,
  billList: MutableState<List<ShopCar>>,
  selectedIds: MutableState<List<Int>>,
  latestOnChange: State<(List<Any>) -> Unit>,
) {
  // The index must lie within the bounds of items, or this throws.
  val item = items[index]
  // An item with a blank saleStatus shows the list's currentStatus instead.
  val status = if (item.saleStatus.isBlank()) currentStatus else item.saleStatus
  // The callback is rebuilt only when one of these keys changes, so otherwise the row keeps the
  // same callback across recompositions.
  val shopItemOnClick = remember(
    readOnly, currentStatus, shop, latestOnNavigate, scope, storeId, item, billList,
    selectedIds, latestOnChange, index,
  ) {
    CarsItemClickHandler(
      readOnly, item, index, scope, currentStatus, shop, latestOnNavigate, storeId,
      billList, selectedIds, latestOnChange,
    )
  }
  // Avatar and checkbox are opposites: editable rows show the checkbox, read-only rows show the
  // avatar.
  ShopItem(item, status, showCheckbox = !readOnly, onClick = shopItemOnClick)
}
