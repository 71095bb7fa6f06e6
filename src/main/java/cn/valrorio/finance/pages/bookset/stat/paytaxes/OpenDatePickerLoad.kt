package cn.valrorio.finance.pages.bookset.stat.paytaxes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Reloads the paytaxes list from scratch once a new date has been picked.
internal fun CoroutineScope.reloadPaytaxesAfterDatePick(loadList: suspend (refresh: Boolean) -> Unit): Job =
    launch { loadList(true) }
