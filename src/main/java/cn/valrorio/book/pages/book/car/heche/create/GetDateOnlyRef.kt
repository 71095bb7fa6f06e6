/*
 * Wraps getDateOnly as a String-to-String function bound to the date state, passing on each string
 * and returning the result.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class GetDateOnlyRef(
  private val date: MutableState<String>
) : FunctionReferenceImpl(
      1,
      Intrinsics.Kotlin::class.java,
      "getDateOnly",
      "BookCarHecheCreateCreatePage\$getDateOnly(Landroidx/compose/runtime/MutableState;Ljava/lang/String;)Ljava/lang/String;",
      0
  ), Function1<String, String> {
  override fun invoke(p1: String): String {
    return getDateOnly(date, p1)
  }

}
