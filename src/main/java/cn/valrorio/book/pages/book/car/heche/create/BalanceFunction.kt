package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Function reference to the create page's getBalance helper.
internal class BalanceFunction(
    private val showBalance: MutableState<Boolean>,
    private val customItems: MutableState<List<HechePayTypeItem>>
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "getBalance",
    "BookCarHecheCreateCreatePage\$getBalance(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/lang/String;)Ljava/lang/String;",
    0
), (String) -> String {
    /**
     * Forwards the string argument with the captured showBalance and customItems states, and
     * returns the helper's result unchanged. The states are read at call time, so the result
     * reflects their current values.
     */
    override fun invoke(p0: String): String = CreateKt.`BookCarHecheCreateCreatePage$getBalance`(showBalance, customItems, p0)
}
