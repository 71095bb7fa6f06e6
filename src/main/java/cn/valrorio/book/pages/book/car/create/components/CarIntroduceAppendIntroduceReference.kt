/*
 * Bundles the six values appendIntroduce needs besides the text, so they can be passed around as
 * one (String) -> Unit callback. Each invoke call forwards the stored states, service, flag and
 * callback unchanged, with the incoming string last. Every call therefore reads and writes the
 * same MutableState holders it was built with.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.BillService

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// 指向 CarIntroduce 内局部函数 appendIntroduce 的函数引用
internal class CarIntroduceAppendIntroduceReference(
    private val introValueDelegate: MutableState<String>,
    private val billService: BillService,
    private val disabled: Boolean,
    private val onPermissionDenied: () -> Unit,
    private val localModifiedDelegate: MutableState<Boolean>,
    private val latestOnCarIntroduceChangeDelegate: State<((String) -> Unit)>
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "appendIntroduce",
    "CarIntroduce\$appendIntroduce(Landroidx/compose/runtime/MutableState;Lcn/valrorio/book/services/BillService;ZLkotlin/jvm/functions/Function0;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/State;Ljava/lang/String;)V",
    0
),
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        // The disabled flag is fixed when this reference is built, so a later change to it takes
        // effect only through a new instance.
        appendIntroduce(introValueDelegate, billService, disabled, onPermissionDenied, localModifiedDelegate, latestOnCarIntroduceChangeDelegate, p1)
    }
}
