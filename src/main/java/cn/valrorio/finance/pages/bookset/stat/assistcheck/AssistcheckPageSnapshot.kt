/*
 * Holds one book set's page state: tabs, the active tab index, the date list and range, the typed
 * and searched keyword, and a search version number.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

internal data class AssistcheckPageSnapshot(
    val bsId: Long,
    val activeTabIndex: Int,
    val tabs: List<AssistcheckTabItem>,
    val dates: List<String>,
    val sdate: String,
    val edate: String,
    val keyword: String,
    val searchKeyword: String,
    val searchVersion: Int
)
