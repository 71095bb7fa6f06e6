package cn.valrorio.book.pages.book.attendance.special_date

data class SpecialDateSettingData(
    val groupId: Long = 0,
    val raw: Map<String, Any?> = emptyMap(),
    val specialDate: List<String> = emptyList()
) {

    /**
     * The list is sorted here and again in normalize, so the returned copy holds it in sorted
     * order.
     */
    fun withSpecialDate(list: List<String>): SpecialDateSettingData {
        return copy(
            specialDate = sortSpecialDates(list)
        ).normalize()
    }

    /**
     * Serializes through normalize, so the map always carries defaults and the current
     * specialDate.
     */
    fun toMap(): Map<String, Any?> {
        return normalize().raw
    }

    fun normalize(): SpecialDateSettingData {
        // Prefer the explicit id, then the top-level "groupId", then the one nested in "group".
        val resolvedGroupId = groupId.takeIf { it > 0 }
            ?: asLong(raw["groupId"]).takeIf { it > 0 }
            ?: asLong((asMap(raw["group"]) ?: emptyMap())["groupId"])

        val source = createDefaultSpecialDateSettingMap(resolvedGroupId).toMutableMap()
        // Caller values override every default; defaults only fill keys that raw lacks.
        source.putAll(raw)

        val groupMap = (asMap(source["group"]) ?: emptyMap()).toMutableMap()
        val workTimeMap = (asMap(groupMap["workTime"]) ?: emptyMap()).toMutableMap()
        val outSettingMap = (asMap(source["outSetting"]) ?: emptyMap()).toMutableMap()
        val ruleSettingMap = (asMap(source["ruleSetting"]) ?: emptyMap()).toMutableMap()
        val normalizedSpecialDates = sortSpecialDates(specialDate)

        // A "week" key that is present but null is kept; start and end are refilled when blank,
        // not only when absent.
        if (!workTimeMap.contains("week")) {
            workTimeMap["week"] = defaultWeekList
        }
        if (asString(workTimeMap["start"]).isBlank()) {
            workTimeMap["start"] = "09:00"
        }
        if (asString(workTimeMap["end"]).isBlank()) {
            workTimeMap["end"] = "18:00"
        }

        groupMap["workTime"] = workTimeMap

        if (asString(groupMap["name"]).isBlank()) {
            groupMap["name"] = "考勤"
        }
        if (!groupMap.containsKey("exclude")) {
            groupMap["exclude"] = emptyList<Any>()
        }
        if (asString(groupMap["attendanceType"]).isBlank()) {
            groupMap["attendanceType"] = "固定时间上下班"
        }
        if (asString(groupMap["clockType"]).isBlank()) {
            groupMap["clockType"] = "地点打卡"
        }
        if (!groupMap.containsKey("addressList")) {
            groupMap["addressList"] = emptyList<Any>()
        }

        if (!outSettingMap.containsKey("status")) {
            outSettingMap["status"] = true
        }
        if (!outSettingMap.containsKey("ifTakephoto")) {
            outSettingMap["ifTakephoto"] = true
        }
        if (!outSettingMap.containsKey("ifRemarks")) {
            outSettingMap["ifRemarks"] = true
        }

        if (!ruleSettingMap.containsKey("ifTakephoto")) {
            ruleSettingMap["ifTakephoto"] = false
        }
        // Missing or null lateType and absentType become strings through asString, so the map
        // always carries both keys.
        ruleSettingMap["lateType"] = asString(ruleSettingMap["lateType"])
        ruleSettingMap["absentType"] = asString(ruleSettingMap["absentType"])
        // ruleSetting's "specialDate" is always replaced by the sorted specialDate list, so any
        // list already in raw is dropped.
        ruleSettingMap["specialDate"] = normalizedSpecialDates

        if (asString(source["status"]).isBlank()) {
            source["status"] = "开启"
        }

        source["group"] = groupMap
        source["outSetting"] = outSettingMap
        source["ruleSetting"] = ruleSettingMap

        // groupMap is already stored under "group", so writing "groupId" into it here still
        // reaches the returned raw map; a zero or negative id leaves both keys as they came in.
        resolvedGroupId.takeIf { it > 0 }?.also {
            source["groupId"] = it
            groupMap["groupId"] = it
        }

        return copy(
            groupId = resolvedGroupId,
            raw = source,
            specialDate = normalizedSpecialDates
        )
    }
}
