/*
 * Animates a LazyListState back to its first item, as a suspend block that takes a CoroutineScope.
 * invokeSuspend moves label from 0 to 1 before starting the scroll. When the scroll suspends and
 * later resumes this continuation, the second branch only checks the result and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import androidx.compose.foundation.lazy.LazyListState

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

internal class ScrollToTopEffect(
    private val listState: LazyListState ,
    completion: Continuation<Any?>?
) : SuspendLambda(2 ,completion) ,
    Function2<CoroutineScope , Continuation<Unit> , Any?>
{
    /**
     * Is 0 before the scroll starts and 1 after; any other value throws.
     */
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when ( this.label ) {
            0 -> {
                result.getOrThrow()
                // Set before starting, so a resume runs branch 1 instead of starting a second
                // scroll.
                this.label = 1
                // Scroll back to the first item; resumes this continuation when done.
                val scrollToTop: suspend () -> Unit = { listState.animateScrollToItem(0) }
                if ( scrollToTop.startCoroutineUninterceptedOrReturn(this) === suspended ) {
                    return suspended
                }
            }
            1 -> {
                // Rethrows a failure or cancellation of the scroll to the caller.
                result.getOrThrow()
            }

            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }

        return Unit
    }

    override fun create(value: Any? , completion: Continuation<*>): Continuation<Unit> {
        // Ignores the scope value; only listState is carried into the new instance.
        return ScrollToTopEffect (
            listState = listState ,
            completion = completion as Continuation<Any?>
        )
    }

    override fun invoke(scope: CoroutineScope , continuation: Continuation<Unit>): Any? {
        return (this.create(
            value = scope ,
            completion = continuation
        ) as cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list.ScrollToTopEffect).invokeSuspend(Result.success(Unit))
    }
}
