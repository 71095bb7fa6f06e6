/*
 * Holds the state of an investment statistics view as one immutable value: titles, account and
 * book, date and bill filters, person and pay-type choices, the loaded list with its paging
 * counters, and the summary.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData

/**
 * Being internal, it can only be built inside this module; as a data class it gets equals,
 * hashCode and copy, so a changed state is a copy with some fields replaced.
 */
internal data class InvestmentReturnSnapshot(
    val navTitle: String,
    val rightButtonText: String,
    val account: InvestmentAccount,
    val book: InvestmentBook,
    val statDaily: Boolean,
    val dateType: String,
    val billType: String,
    val startDate: String,
    val endDate: String,
    val persons: List<InvestmentPerson>,
    val payPersons: List<InvestmentPerson>,
    val items: List<String>,
    val checked: String,
    val payTypes: List<String>,
    val payTypeOptions: List<InvestmentPayTypeOption>,
    val selectedPayTypeAccountId: Long,
    val selectedList: List<InvestmentFilterSelectedTagItem>,
    val list: List<InvestmentListItem>,
    val summary: InvestmentStatSummaryData,
    val summaryVersion: Int,
    val showMore: Boolean,
    val isLastPage: Boolean,
    val total: Int,
    val pageIndex: Int,
    val listIndex: Int,
    val listOffset: Int,
    val reloadOnRestore: Boolean
)
