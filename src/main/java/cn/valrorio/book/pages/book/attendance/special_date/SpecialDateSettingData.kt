/*
 * Fills a loosely typed attendance-setting map with defaults and keeps its special-date list in a
 * sorted form. Defaults are laid down first and the stored raw map is written over them. The
 * nested group, workTime, outSetting and ruleSetting maps are copied and then patched, and the
 * result comes back as a new instance.
 */
package cn.valrorio.book.pages.book.attendance.special_date

data class SpecialDateSettingData(
    val groupId: Long = 0,
    val raw: Map<String, Any?> = emptyMap(),
    val specialDate: List<String> = emptyList()
) {

    /**
     * The list is sorted here and sorted again inside normalize, which writes it into ruleSetting.
     */
    fun withSpecialDate(list: List<String>): SpecialDateSettingData {
        return copy(
            specialDate = list.sortSpecialDates()
        ).normalize()
    }

    fun toMap(): Map<String, Any?> {
        // Normalizing on each call means the returned map carries every default, even if raw lacks
        // them.
        return normalize().raw
    }

    fun normalize(): SpecialDateSettingData {
        // Prefer the explicit id, then the top-level "groupId", then the one nested in "group".
        val resolvedGroupId = groupId.takeIf { it > 0 }
            ?: raw["groupId"].asLong().takeIf { it > 0 }
            ?: ((raw["group"].asMap() ?: emptyMap())["groupId"]).asLong()

        // Keys present in raw take precedence over the default map.
        val source = createDefaultSpecialDateSettingMap(resolvedGroupId).toMutableMap()
        source.putAll(raw)

        // The nested maps are copied into mutable maps, so raw itself is never changed.
        val groupMap = (source["group"].asMap() ?: emptyMap()).toMutableMap()
        val workTimeMap = (groupMap["workTime"].asMap() ?: emptyMap()).toMutableMap()
        val outSettingMap = (source["outSetting"].asMap() ?: emptyMap()).toMutableMap()
        val ruleSettingMap = (source["ruleSetting"].asMap() ?: emptyMap()).toMutableMap()
        val normalizedSpecialDates = specialDate.sortSpecialDates()

        // Only a missing "week" key triggers the default. A key that is present is kept whatever
        // its value, unlike start and end, where a blank value is also replaced.
        if (!workTimeMap.contains("week")) {
            workTimeMap["week"] = defaultWeekList
        }
        if (workTimeMap["start"].asString().isBlank()) {
            workTimeMap["start"] = "09:00"
        }
        if (workTimeMap["end"].asString().isBlank()) {
            workTimeMap["end"] = "18:00"
        }

        groupMap["workTime"] = workTimeMap

        if (groupMap["name"].asString().isBlank()) {
            groupMap["name"] = "考勤"
        }
        if (!groupMap.containsKey("exclude")) {
            groupMap["exclude"] = emptyList<Any>()
        }
        if (groupMap["attendanceType"].asString().isBlank()) {
            groupMap["attendanceType"] = "固定时间上下班"
        }
        if (groupMap["clockType"].asString().isBlank()) {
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
        ruleSettingMap["lateType"] = ruleSettingMap["lateType"].asString()
        ruleSettingMap["absentType"] = ruleSettingMap["absentType"].asString()
        // The list in any incoming ruleSetting is always discarded in favour of the sorted field.
        ruleSettingMap["specialDate"] = normalizedSpecialDates

        if (source["status"].asString().isBlank()) {
            source["status"] = "开启"
        }

        // groupMap is stored by reference, so the groupId added to it below still appears in
        // source.
        source["group"] = groupMap
        source["outSetting"] = outSettingMap
        source["ruleSetting"] = ruleSettingMap

        // A resolved id of zero or less is never written, so both groupId keys keep their raw or
        // default values.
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
