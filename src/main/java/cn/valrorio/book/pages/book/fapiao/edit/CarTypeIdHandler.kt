/*
 * Wraps a fixed set of Compose state holders and a page state key into a one-argument callback
 * object, so that calling it with any payload runs applyCarTypePayload against that same captured
 * state. The handler keeps no logic or state of its own. Its fields are references shared with
 * their owner, so any writes the apply function makes are seen wherever those holders are read.
 */
package cn.valrorio.book.pages.book.fapiao.edit

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class CarTypeIdHandler(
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
        // Every field is passed by name along with the untyped payload, which is handed on
        // unchanged even when it is null.
        applyCarTypePayload(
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
