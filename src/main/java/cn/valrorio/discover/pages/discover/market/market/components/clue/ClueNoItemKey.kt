/*
 * Key function that returns null for every item, whatever its value.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

private object ClueNoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
