/*
 * Turns a captured coroutine scope, page state key and set of Compose state holders into a
 * callback that forwards each payload it receives to applyCompanyPayload. Unlike the car type
 * handler, it also carries a CoroutineScope, which the apply function receives as its first
 * argument.
 */
package cn.valrorio.book.pages.book.fapiao.edit

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holding references rather than values means the callback always acts on the holders' contents at
 * the moment it is called, not on a snapshot taken at construction.
 */
private class CompanyUpdatedIdHandler(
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
    override fun invoke(payload: Any?) {
        // The payload is handed over untouched, so type checks and null handling rest with
        // applyCompanyPayload.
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
