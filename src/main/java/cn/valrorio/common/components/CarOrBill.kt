/*
 * Draws no UI of its own; it fills the controller's show function with one that opens a two-button
 * modal, where cancel runs the first callback and confirm the second, ignoring the list and string
 * arguments.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult

@Composable
fun CarOrBill(
    controller: CarOrBillController = remember { CarOrBillController() }
) {
    // remember keeps one lambda instance across recompositions, but every composition assigns it
    // to show again.
    controller.show = remember {
        { goBill: () -> Unit, continueSearch: () -> Unit, _: List<Any>, _: String ->
            Uni.showModal(
                title = "此车架号在账本中已存在",
                cancelText = "去看账本",
                confirmText = "继续查车型"
            ) { result: UniShowModalResult ->
                if (result.cancel){
                    // If the modal closes with neither flag set, neither callback runs.
                    goBill()
                }else if (result.confirm){
                    continueSearch()
                }
            }
        }
    }
}
