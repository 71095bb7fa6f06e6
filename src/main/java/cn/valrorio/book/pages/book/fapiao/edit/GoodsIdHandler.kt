/*
 * Builds a callback object that forwards each payload to applyGoodsPayload together with the
 * captured page state key and Compose state holders. It adds no behaviour of its own. The state
 * objects are shared references, so whatever applyGoodsPayload writes into them is what the rest
 * of the page reads.
 */
package cn.valrorio.book.pages.book.fapiao.edit

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * goodsIndexState comes first here, unlike in the other handlers, so positional construction must
 * follow this order. There is no CoroutineScope, so the apply call gets none.
 */
private class GoodsIdHandler(
    private val goodsIndexState: MutableIntState,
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
) : (Any?) -> Unit {
    override fun invoke(payload: Any?) {
        // Null payloads pass straight through.
        applyGoodsPayload(
            goodsIndexState = goodsIndexState,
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
            payload = payload,
        )
    }
}
