/*
 * Immutable car data for a contract preview, defaulting to empty text.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

data class PreviewContractCarInfo(
	val carSystem: String = "",
)
