/*
 * Wraps one group's raw settings map and reads or replaces its nested group.workTime.week entry;
 * withWeek returns a new copy and leaves this one unchanged.
 */
package cn.valrorio.book.pages.book.attendance.work_time

/** 星期页面设置的原始数据。 */
internal data class WeekSettingData(
    val groupId: Long = 0,
    val raw: Map<String, Any?> = emptyMap(),
) {
    fun weekList(): List<String> {
        val group = asMap(raw["group"]).orEmpty()
        val workTime = asMap(group["workTime"]).orEmpty()
        return normalizeWeekList(workTime["week"])
    }

    fun withWeek(list: List<String>): WeekSettingData {
        // An empty raw map is first seeded from createDefaultWeekSettingMap(groupId).
        val nextRaw = if (raw.isEmpty()) createDefaultWeekSettingMap(groupId).toMutableMap() else raw.toMutableMap()
        val group = asMap(nextRaw["group"]).orEmpty().toMutableMap()
        val workTime = asMap(group["workTime"]).orEmpty().toMutableMap()
        workTime["week"] = list
        // Blank start or end times fall back to 09:00 and 18:00.
        if (asString(workTime["start"]).isBlank()) workTime["start"] = "09:00"
        if (asString(workTime["end"]).isBlank()) workTime["end"] = "18:00"
        group["workTime"] = workTime
        // A groupId of 0 or less leaves any stored groupId keys as they are.
        if (groupId > 0) {
            group["groupId"] = groupId
            nextRaw["groupId"] = groupId
        }
        nextRaw["group"] = group
        return copy(raw = nextRaw)
    }

    /**
     * Returns the raw map of normalize()'s result, not this instance's own raw.
     */
    fun toMap(): Map<String, Any?> {
        val normalized = normalize()
        return normalized.raw
    }
}
