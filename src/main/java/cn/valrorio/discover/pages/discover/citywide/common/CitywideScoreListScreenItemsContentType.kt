package cn.valrorio.discover.pages.discover.citywide.common

/**
 * Maps a list index to its evaluation map, then applies the given content-type function to that
 * map.
 */
class CitywideScoreListScreenItemsContentType(
    private val contentType: (Map<String, Any?>) -> Any?,
    private val items: List<Map<String, Any?>>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
