/*
 * Builds a callback that hands any picked item, of unchecked type, to onSoldGuaranteeSelected
 * along with the guarantee name, id and remarks states.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState

fun soldGuaranteeSub(
    formSoldGuarantee: MutableState<String>,
    formSoldGuaranteeId: MutableState<Long>,
    formGuaranteeRemarks: MutableState<String>,
): (Any?) -> Unit = { item ->
    onSoldGuaranteeSelected(
        formSoldGuarantee, formSoldGuaranteeId, formGuaranteeRemarks, item,
    )
}
