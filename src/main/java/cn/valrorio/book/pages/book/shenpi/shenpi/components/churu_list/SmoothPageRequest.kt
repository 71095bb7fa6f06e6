/*
 * Binds requestSmoothPage to managerMode and param so it can serve as a suspend function that maps
 * a page number to a SmoothPagedListPage. Implementing SuspendFunction marks the reference as
 * suspending. For that reason its arity of 2 counts the continuation together with the page
 * number.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListPage

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendFunction
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class SmoothPageRequest(
    private val managerMode: MutableState<Boolean> ,
    private val param: MutableState<ChuruListParam>
) : FunctionReferenceImpl (
    2 ,
    Intrinsics.Kotlin::class.java ,
    "requestSmoothPage" ,
    "ChuruList\$requestSmoothPage(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;ILkotlin/coroutines/Continuation;)Ljava/lang/Object;" ,
    0
) ,
    Function2<Any? , Any? , Any?> ,
    SuspendFunction
{
    // Returns the loaded page directly, or COROUTINE_SUSPENDED when requestSmoothPage suspends and
    // later resumes p2.
    operator fun invoke(p1: Int , p2: Continuation<SmoothPagedListPage<ChuruListItem>>): Any? {
        return requestSmoothPage (
            managerMode = managerMode ,
            param = param ,
            page = p1 ,
            continuation = p2
        )
    }

    // Casts the raw arguments; the page must be a Number and is narrowed with toInt.
    override fun invoke(p1: Any? , p2: Any?): Any? {
        return this.invoke(
            p1 = (p1 as Number).toInt() ,
            p2 = p2 as Continuation<SmoothPagedListPage<ChuruListItem>>
        )
    }
}
