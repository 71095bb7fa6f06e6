/*
 * Holds investmentPageContentOnShowTip as a file-private, no-argument callback value.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

private val investmentPageContentShowTip: () -> Unit =
	::investmentPageContentOnShowTip
