package cn.valrorio.book.pages.book.car.create.components

// 抖动记录管理器
internal object PageSalesShakeRegistry {
    // 待抖动的 key 集合
    private val pendingKeys = linkedSetOf<String>()

    // 标记 key 为待抖动状态
    fun markPending(key: String) {
        // Blank keys are dropped, so a row with no usable key never shakes.
        if (key.isNotBlank()) {
            pendingKeys.add(key)
        }
    }

    // 消费 key 并返回是否应该抖动
    fun consume(key: String): Boolean {
        if (key.isBlank()) {
            return false
        }

        // remove returns true only the first time, so each mark triggers at most one shake.
        return pendingKeys.remove(key)
    }
}
