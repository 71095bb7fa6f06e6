/*
 * Immutable value holding a type string and its texts; both default to empty.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all.components

data class AllSelectedTagItem(
	
	val type:String="",
	val texts:List<String> = listOf(),
)
