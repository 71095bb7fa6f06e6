/*
 * Wraps getBalance as a String-to-String function with showBalance and customItems bound in
 * advance. Each call passes its string straight through and returns getBalance's result unchanged.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class GetBalanceRef(
  private val showBalance: MutableState<Boolean>,
  private val customItems: MutableState<List<HechePayTypeItem>>
) : FunctionReferenceImpl(
      1,
      Intrinsics.Kotlin::class.java,
      "getBalance",
      "BookCarHecheCreateCreatePage\$getBalance(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/lang/String;)Ljava/lang/String;",
      0
  ), Function1<String, String> {
  override fun invoke(p1: String): String {
    return getBalance(showBalance, customItems, p1)
  }

}
