/*
 * Binds the save handler's states, scope and latest back callback into a no-argument function, so
 * a save action can call it directly. invoke passes all twelve captured values, in declared order,
 * to onSaveClick.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class OnSaveClickRef(
  private val scope: CoroutineScope,
  private val routeState: MutableState<HecheRouteState>,
  private val overviewAuthStore: MutableState<Boolean>,
  private val overviewTipMuteUntil: MutableLongState,
  private val heche: MutableState<HecheEntry?>,
  private val date: MutableState<String>,
  private val lastPayType: MutableState<String>,
  private val owner: MutableState<HechePerson>,
  private val latestOnBack: State<() -> Unit>,
  private val clicked: MutableState<Boolean>,
  private val book: MutableState<HecheBookData?>,
  private val isUpt: MutableState<Boolean>
) : FunctionReferenceImpl(
      0,
      Intrinsics.Kotlin::class.java,
      "onSaveClick",
      "BookCarHecheCreateCreatePage\$onSaveClick(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableLongState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/State;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
      0
  ), Function0<Unit> {
  override fun invoke() {
    // Keep this order in step with the signature above; date, lastPayType and the other
    // MutableState arguments cannot be told apart by type.
    onSaveClick(
        scope,
        routeState,
        overviewAuthStore,
        overviewTipMuteUntil,
        heche,
        date,
        lastPayType,
        owner,
        latestOnBack,
        clicked,
        book,
        isUpt
    )
  }

}
