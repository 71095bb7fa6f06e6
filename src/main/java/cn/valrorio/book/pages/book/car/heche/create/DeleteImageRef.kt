/*
 * Adapts deleteImage to a one-argument Int callback. The route, overview, entry and load/update
 * states are bound when the object is built, and the Int given to invoke is passed on as the last
 * argument.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry

internal class DeleteImageRef(
  private val routeState: MutableState<HecheRouteState>,
  private val overviewAuthStore: MutableState<Boolean>,
  private val overviewTipMuteUntil: MutableLongState,
  private val heche: MutableState<HecheEntry>,
  private val isLoaded: MutableState<Boolean>,
  private val isUpt: MutableState<Boolean>
) : Function1<Int, Unit> {
  override fun invoke(p1: Int) {
    deleteImage(routeState, overviewAuthStore, overviewTipMuteUntil, heche, isLoaded, isUpt, p1)
  }

}
