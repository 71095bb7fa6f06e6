/*
 * Turns each emitted index into the go-to-top flag: 0 or 1 hides it, and 2 or more shows it.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class CarsShowGoTopCollector<T>(
  private val isShowGoTop: MutableState<Boolean>,
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    isShowGoTop.value = value >= 2
  }
}
