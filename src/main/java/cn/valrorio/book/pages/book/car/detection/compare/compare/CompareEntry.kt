/*
 * Immutable record of one comparison entry and its attached media.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

/**
 * Every property defaults, so CompareEntry() works; result starts as three false flags.
 */
data class CompareEntry(
    val person: ComparePerson = ComparePerson(),
    val date: String = "",
    val name: String = "",
    val content: String = "",
    val status: String = "",
    val result: List<Boolean> = listOf(false, false, false),
    val remarks: String = "",
    val imgList: List<String> = emptyList(),
    val videoUrl: String = "",
)
