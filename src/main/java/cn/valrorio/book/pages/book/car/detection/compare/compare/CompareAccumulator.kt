/*
 * Sorts compare result items into a "different" group and a "consistent" group. Callers append
 * items through the exposed mutable lists and add group titles through the title methods, then
 * call toState to take a copy of both groups.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

internal class CompareAccumulator {
    private val differentItemList = mutableListOf<CompareResultItem>()
    private val consistentItemList = mutableListOf<CompareResultItem>()
    // Titles already added, so each title item appears only once per group
    private val differentTitles = linkedSetOf<String>()
    private val consistentTitles = linkedSetOf<String>()

    val differentItems: MutableList<CompareResultItem>
        get() = differentItemList

    val consistentItems: MutableList<CompareResultItem>
        get() = consistentItemList

    fun addDifferentTitle(title: String) {
        // A repeated title makes add return false, so calling this again with the same title
        // leaves the list unchanged.
        if (differentTitles.add(title)) {
            differentItemList += createTitleItem(title)
        }
    }

    fun addConsistentTitle(title: String) {
        if (consistentTitles.add(title)) {
            consistentItemList += createTitleItem(title)
        }
    }

    fun toState() = CompareResultState(
        differentItems = differentItemList.toList(),
        consistentItems = consistentItemList.toList()
    )
}
