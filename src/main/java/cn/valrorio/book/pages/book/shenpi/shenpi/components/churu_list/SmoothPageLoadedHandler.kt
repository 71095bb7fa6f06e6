/*
 * Binds onSmoothPageLoaded to one list's state so it can be passed as a two-argument callback. The
 * callback takes the active page number and the loaded SmoothPagedListPage. The typed invoke
 * forwards both values together with the six captured state holders. The untyped invoke casts its
 * arguments and returns Unit.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The arity of 2 counts only the page number and the page. The name and signature passed to
 * FunctionReferenceImpl identify onSmoothPageLoaded for this reference.
 */
internal class SmoothPageLoadedHandler(
    private val smoothList: SmoothPagedListDataSource<ChuruListItem> ,
    private val list: MutableState<List<ChuruListItem>> ,
    private val data: MutableState<ChuruListData> ,
    private val condition: MutableState<ChuruListCondition> ,
    private val currentOnCount: State<(Int) -> Unit> ,
    private val param: MutableState<ChuruListParam>
) : FunctionReferenceImpl (
    2 ,
    Intrinsics.Kotlin::class.java ,
    "onSmoothPageLoaded" ,
    "ChuruList\$onSmoothPageLoaded(Lcn/valrorio/common/components/SmoothPagedListDataSource;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/State;Landroidx/compose/runtime/MutableState;ILcn/valrorio/common/components/SmoothPagedListPage;)V" ,
    0
) ,
    Function2<Any? , Any? , Any?>
{
    operator fun invoke(p1: Int , p2: SmoothPagedListPage<ChuruListItem>) {
        onSmoothPageLoaded (
            smoothList = smoothList ,
            list = list ,
            data = data ,
            condition = condition ,
            currentOnCount = currentOnCount ,
            param = param ,
            activePage = p1 ,
            page = p2
        )
    }

    /**
     * Throws ClassCastException if the first argument is not a Number or the second is not a page;
     * any Number is narrowed with toInt.
     */
    override fun invoke(p1: Any? , p2: Any?): Any? {
        this.invoke(
            p1 = (p1 as Number).toInt() ,
            p2 = p2 as SmoothPagedListPage<ChuruListItem>
        )
        return Unit
    }
}
