/*
 * Wraps one project row's modify click as a no-argument function that forwards the captured type
 * item, lastNum, callback and row to assistcheckProjectPanelOpenModify.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

internal class AssistcheckModifyAction(
    private val item: AssistcheckListItem,
    private val itemObj: AssistcheckTypeItem,
    private val lastNum: String,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) : () -> Unit {
    override fun invoke() {
        assistcheckProjectPanelOpenModify(itemObj, lastNum, onNavigate, item)
    }
}
