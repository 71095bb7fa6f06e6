/*
 * Turns getBalance into a one-argument String-to-String callback that also carries Kotlin
 * function-reference metadata (arity 1, a name and a JVM signature), which reference equality and
 * reflection can read.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Second function reference to the create page's getBalance helper.
internal class BalanceFunction2(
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
     * The metadata plays no part in the call itself.
     */
    override fun invoke(p0: String): String = getBalance(showBalance, customItems, p0)
}
