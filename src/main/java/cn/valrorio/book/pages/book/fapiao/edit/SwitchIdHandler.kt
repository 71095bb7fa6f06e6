/*
 * Wraps a coroutine scope, page state key and Compose state holders into a callback whose every
 * invocation runs applyCompanyPayload on that captured state. Its fields and its call match
 * CompanyUpdatedIdHandler one for one, so the two handlers act identically on the same payload and
 * state.
 */
package cn.valrorio.book.pages.book.fapiao.edit

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Any change to applyCompanyPayload's parameters must be made here and in CompanyUpdatedIdHandler
 * together, since both call it with the full argument list.
 */
private class SwitchIdHandler(
    private val scope: CoroutineScope,
    private val fapiaoState: MutableState<EditFapiaoData>,
    private val pageStateKey: String,
    private val pageTitleState: MutableState<String>,
    private val scrollState: ScrollState,
    private val initedState: MutableState<Boolean>,
    private val overviewAuthState: MutableState<Boolean>,
    private val initialFapiaoState: MutableState<EditFapiaoData>,
    private val bookState: MutableState<EditBookInfo>,
    private val billState: MutableState<EditBillInfo>,
    private val companysState: MutableState<List<EditCompanyInfo>>,
    private val companyCountState: MutableIntState,
    private val isEcarState: MutableState<Boolean>,
    private val makeTypesState: MutableState<List<FapiaoPickerOption>>,
    private val goodsIndexState: MutableIntState,
) : (Any?) -> Unit {
    /**
     * invoke is not suspending, so any asynchronous work the apply function does must go through
     * the passed scope.
     */
    override fun invoke(payload: Any?) {
        // A switch event carries a company payload, handled like a company update.
        applyCompanyPayload(
            scope = scope,
            fapiaoState = fapiaoState,
            pageStateKey = pageStateKey,
            pageTitleState = pageTitleState,
            scrollState = scrollState,
            initedState = initedState,
            overviewAuthState = overviewAuthState,
            initialFapiaoState = initialFapiaoState,
            bookState = bookState,
            billState = billState,
            companysState = companysState,
            companyCountState = companyCountState,
            isEcarState = isEcarState,
            makeTypesState = makeTypesState,
            goodsIndexState = goodsIndexState,
            payload = payload,
        )
    }
}
