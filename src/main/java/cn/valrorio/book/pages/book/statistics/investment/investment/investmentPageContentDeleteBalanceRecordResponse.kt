package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

/**
 * Both values are force-unwrapped, so calling without a pending record or a selected book throws.
 */
private suspend inline fun investmentPageContentDeleteBalanceRecordResponse(
	pendingDelete: MutableState<PendingDeleteRecord?>,
	book: MutableState<InvestmentBook?>
): Map<String, Any?> {
	val id: Long = pendingDelete.value!!.id
	return httpManager.post(
		"accountBook/investment/delete",
		mapOf(
			"id" to id,
			"userId" to resolveUserId(),
			"bookId" to book.value!!.bookId
		)
	)
}
