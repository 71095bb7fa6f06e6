/*
 * Turns the pass-button submit into a suspend lambda with a CoroutineScope receiver, so it can be
 * launched directly. It holds the page's shared Compose states and forwards them, with the return
 * key and the latest back callback, to invokeShenpiSelectSubmitApproval.
 */
package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * 选择页通过按钮点击提交回调。
 */
internal class PassClickSubmit(
    private val list: MutableState<List<SelectListItem>>,
    private val param: MutableState<SelectParam>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val condition: MutableState<SelectCondition>,
    private val loading: MutableState<Boolean>,
    private val currentBookPerson: MutableState<SelectPerson?>,
    private val isManager: MutableState<Boolean>,
    private val startButtonText: MutableState<String?>,
    private val endButtonText: MutableState<String?>,
    private val allSelected: MutableState<Boolean>,
    private val returnStateKey: String,
    private val currentOnBack: State<() -> Unit>,
) : suspend CoroutineScope.() -> Unit {
    /**
     * The scope receiver is not used; the work runs in whichever coroutine launched this lambda.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // alsoNotify is fixed to true here, and every other value is passed through unchanged, so
        // this class adds no logic of its own.
        invokeShenpiSelectSubmitApproval(
            list = list,
            param = param,
            refreshing = refreshing,
            loadingMore = loadingMore,
            condition = condition,
            loading = loading,
            currentBookPerson = currentBookPerson,
            isManager = isManager,
            startButtonText = startButtonText,
            endButtonText = endButtonText,
            allSelected = allSelected,
            returnStateKey = returnStateKey,
            currentOnBack = currentOnBack,
            alsoNotify = true,
        )
    }
}
