/*
 * Binds one item to a selection callback as a no-argument click handler.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

class SelectorDetectorItemClick(
    private val onSelect: (DetectorItem) -> Unit,
    private val item: DetectorItem,
) : () -> Unit {
    override fun invoke() = onSelect(item)
}
