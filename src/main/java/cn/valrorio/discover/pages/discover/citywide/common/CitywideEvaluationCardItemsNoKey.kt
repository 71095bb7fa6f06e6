package cn.valrorio.discover.pages.discover.citywide.common

// Default content type for the image items: none.
object CitywideEvaluationCardItemsNoKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every image falls into one shared null content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
