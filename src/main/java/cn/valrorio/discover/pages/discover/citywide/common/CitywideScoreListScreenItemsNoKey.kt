package cn.valrorio.discover.pages.discover.citywide.common

// Default content type for the evaluation items: none.
object CitywideScoreListScreenItemsNoKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every evaluation shares one null content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
