/*
 * Binds the screen's paged source, condition and list state holders to onSmoothPageLoaded, giving
 * a two-argument callback that receives an Int and the loaded page.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The arity of 2 and the signature string describe the call target; the three captured holders are
 * not counted, only the Int and the page.
 */
internal class WholesaleScreenOnSmoothPageLoaded(
    private val smoothList: SmoothPagedListDataSource<WholesaleCarRow>,
    private val condition: MutableState<WholesaleCondition>,
    private val list: MutableState<List<WholesaleCarRow>>
) : FunctionReferenceImpl(
    2,
    Intrinsics.Kotlin::class.java,
    "onSmoothPageLoaded",
    "WholesaleScreen\$onSmoothPageLoaded(Lcn/valrorio/common/components/SmoothPagedListDataSource;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;ILcn/valrorio/common/components/SmoothPagedListPage;)V",
    0
), (Int, SmoothPagedListPage<WholesaleCarRow>) -> Unit {
    override operator fun invoke(p1: Int, p2: SmoothPagedListPage<WholesaleCarRow>) {
        onSmoothPageLoaded(smoothList, condition, list, p1, p2)
    }
}
