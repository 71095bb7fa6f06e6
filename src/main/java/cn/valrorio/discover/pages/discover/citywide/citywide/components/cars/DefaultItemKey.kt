package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

/**
 * A key function that returns null for every input.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(data: Any?): Any? {
        return null
    }
}
