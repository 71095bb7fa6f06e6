/*
 * Sends one POST to the investment delete endpoint with the pending record's id, the resolved user
 * id and the current book id.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

/**
 * Posts the delete of the pending record in the current book.
 */
internal suspend inline fun investmentPageContentDeleteBalanceRecordResponse(
	pendingDelete: MutableState<PendingDeleteRecord>,
	book: MutableState<InvestmentBook>
): Map<String, Any?> {
	val id: Long = pendingDelete.value.id
	// The response map is returned as is.
	return httpManager.post(
		"accountBook/investment/delete",
		mapOf(
			"id" to id,
			"userId" to resolveUserId(),
			"bookId" to book.value.bookId
		)
	)
}
