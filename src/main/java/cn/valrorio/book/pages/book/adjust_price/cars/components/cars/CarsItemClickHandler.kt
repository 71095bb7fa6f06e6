/*
 * Builds the click callback for one car row. The readOnly flag, fixed when the callback is built,
 * decides between opening the car's details and changing the bill selection.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import kotlinx.coroutines.CoroutineScope

internal fun CarsItemClickHandler(
  readOnly: Boolean,
  item: ShopCar,
  index: Int,
  scope: CoroutineScope,
  currentStatus: String,
  shop: MutableState<Shop?>,
  onNavigate: State<(String, Map<String, Any?>?) -> Unit>,
  storeId: Long,
  billList: MutableState<List<ShopCar>>,
  selectedIds: MutableState<List<Int>>,
  onChange: State<(List<Any>) -> Unit>,
): (ShopCar) -> Unit = {
  if (readOnly) {
    // The ShopCar passed to the callback is ignored; the captured item is used instead.
    openCarDetails(scope, currentStatus, shop, onNavigate, storeId, item)
  } else {
    // Editable rows pass the row index, not the item, to the selection logic.
    onBillClick(billList, selectedIds, currentStatus, onChange, index)
  }
}
