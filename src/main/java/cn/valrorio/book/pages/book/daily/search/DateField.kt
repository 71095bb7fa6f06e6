/*
 * Two values that tell the start and end date fields apart.
 */
package cn.valrorio.book.pages.book.daily.search

enum class DateField {
	START,
	END
}
