/*
 * Packages the sale type pick handler as a () -> Unit callback. It passes a LabelPickerController
 * plus thirteen list and filter state holders to onSaleTypePick. Unlike the pay type and person
 * actions, it carries no navigation function, callback id, return key, backup params or list
 * scroll state.
 */
package cn.valrorio.book.pages.book.daily.details

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

// What: Forwards a sale type pick, with the label picker controller, to onSaleTypePick.
internal class SaleTypePickAction(
private val labelPickerController: LabelPickerController,
private val queryParams: MutableState<DailyFilterParams>,
private val searchText: MutableState<String>,
private val selectedList: MutableState<List<DetailsDailySelectedTag>>,
private val refreshToken: MutableIntState,
private val scope: CoroutineScope,
private val loading: MutableState<Boolean>,
private val loadingMore: MutableState<Boolean>,
private val refreshing: MutableState<Boolean>,
private val pageNum: MutableIntState,
private val billList: MutableState<List<DailyItemData>>,
private val statisticsData: MutableState<DailyStatisticsData>,
private val lastPage: MutableState<Boolean>,
private val noMoreInDate: MutableState<Boolean>,
) : () -> Unit {
  /**
   * The controller and every state holder are passed by reference, so onSaleTypePick works on the
   * live objects.
   */
  override fun invoke() {
    // Order must match onSaleTypePick; the five MutableState<Boolean> arguments are the easiest to
    // swap unnoticed.
    onSaleTypePick(
      labelPickerController,
      queryParams,
      searchText,
      selectedList,
      refreshToken,
      scope,
      loading,
      loadingMore,
      refreshing,
      pageNum,
      billList,
      statisticsData,
      lastPage,
      noMoreInDate,
    )
  }
}
