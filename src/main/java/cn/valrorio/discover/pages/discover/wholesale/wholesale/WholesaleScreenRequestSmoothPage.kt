/*
 * Binds the paging parameter holder to requestSmoothPage as a suspend callback that takes an Int
 * and returns one page of rows.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListPage
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The arity of 2 counts the Int and the continuation, matching the signature string, while the
 * captured pagingParam is not counted.
 */
internal class WholesaleScreenRequestSmoothPage(
    private val pagingParam: MutableState<WholesaleParam>
) : FunctionReferenceImpl(
    2,
    Intrinsics.Kotlin::class.java,
    "requestSmoothPage",
    "WholesaleScreen\$requestSmoothPage(Landroidx/compose/runtime/MutableState;ILkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0
), suspend (Int) -> SmoothPagedListPage<WholesaleCarRow> {
    override suspend operator fun invoke(p1: Int): SmoothPagedListPage<WholesaleCarRow> =
        requestSmoothPage(pagingParam, p1)
}
