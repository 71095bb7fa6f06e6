/*
 * Key function that ignores its argument and always returns null.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

private object AssistcheckProjectPanelDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
