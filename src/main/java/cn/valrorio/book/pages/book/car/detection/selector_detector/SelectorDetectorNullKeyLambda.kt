/*
 * Yields a null key for every index, yet still reads items[i], which throws when i is out of
 * range.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

class SelectorDetectorNullKeyLambda(
    private val items: List<DetectorItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
