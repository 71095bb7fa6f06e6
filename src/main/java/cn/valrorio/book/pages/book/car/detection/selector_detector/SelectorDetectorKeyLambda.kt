/*
 * Turns an index-and-item key function into an index-only lookup over items.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

class SelectorDetectorKeyLambda(
    private val key: (Int, DetectorItem) -> Any,
    private val items: List<DetectorItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
