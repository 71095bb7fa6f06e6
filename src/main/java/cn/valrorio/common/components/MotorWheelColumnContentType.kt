package cn.valrorio.common.components

class MotorWheelColumnContentType(
    private val items: List<String>
) : Function1<Int, Any?> {
    /**
     * Returns null for every index, but still throws on an out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        // Items share no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
