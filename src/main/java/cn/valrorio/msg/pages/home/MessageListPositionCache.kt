/*
 * Stores one position per user id in a shared map, locking on the map for every read and write;
 * unknown ids read as the zero position.
 */
package cn.valrorio.msg.pages.home

internal object MessageListPositionCache {
    private val positions = mutableMapOf<Long, MessageListPosition>()

    fun read(userId: Long): MessageListPosition {
        return synchronized(positions) {
            positions[userId] ?: MessageListPosition()
        }
    }

    fun update(userId: Long, index: Int, offset: Int) {
        synchronized(positions) {
            // Negatives clamp to zero: update(1, -3, 40) stores index 0, offset 40.
            positions[userId] = MessageListPosition(
                index = index.coerceAtLeast(0),
                offset = offset.coerceAtLeast(0)
            )
        }
    }
}
