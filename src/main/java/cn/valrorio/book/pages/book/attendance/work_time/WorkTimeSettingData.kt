/*
 * Wraps a nested attendance settings map (group, workTime, outSetting, ruleSetting) together with
 * a group id, reading values with fallbacks and producing updated copies. The readers look into
 * raw directly and skip normalization, so they repeat the start and end defaults that normalize
 * writes. Each with* method normalizes the current map, copies the nested maps it touches, sets
 * one key and normalizes again. Every value these setters return therefore has the defaults filled
 * in. toMap exposes that normalized map.
 */
package cn.valrorio.book.pages.book.attendance.work_time

internal data class WorkTimeSettingData(
    val groupId: Long = 0L,
    val raw: Map<String, Any?> = emptyMap()
) {
    /**
     * Missing group or workTime levels become empty maps, so normalizeWeekList receives null
     * rather than the call failing.
     */
    fun weekList(): List<String> =
        normalizeWeekList(((raw["group"].asMap() ?: emptyMap())["workTime"].asMap() ?: emptyMap())["week"])

    /**
     * Days are joined with "、" and then prefixed; an empty list gives "" rather than the bare
     * prefix.
     */
    fun weekText(): String = weekList().takeIf { it.isNotEmpty() }?.joinToString("、")?.let { "每周$it" } ?: ""
    /**
     * A blank or missing start falls back to "09:00", the same value normalize writes, so reads
     * agree before and after normalizing.
     */
    fun startTime(): String = ((raw["group"].asMap() ?: emptyMap())["workTime"].asMap() ?: emptyMap())["start"].asString().ifBlank { "09:00" }
    fun endTime(): String = ((raw["group"].asMap() ?: emptyMap())["workTime"].asMap() ?: emptyMap())["end"].asString().ifBlank { "18:00" }
    fun lateType(): String = (raw["ruleSetting"].asMap() ?: emptyMap())["lateType"].asString()
    fun absentType(): String = (raw["ruleSetting"].asMap() ?: emptyMap())["absentType"].asString()
    /**
     * lateType and absentType can return blank strings; these Text variants show a fixed label in
     * that case.
     */
    fun lateTypeText(): String = lateType().ifBlank { "关闭" }
    fun absentTypeText(): String = absentType().ifBlank { "关闭" }

    fun withWeek(week: List<String>): WorkTimeSettingData = withWorkTimeField("week", normalizeWeekList(week))

    fun withSpecialDate(specialDate: List<String>): WorkTimeSettingData {
        // Blank entries are dropped before storing, and normalize later passes the list through
        // asStringList.
        return withRuleField("specialDate", specialDate.filter { it.isNotBlank() })
    }

    fun withStartTime(value: String): WorkTimeSettingData = withWorkTimeField("start", value)

    fun withEndTime(value: String): WorkTimeSettingData = withWorkTimeField("end", value)

    fun withLateType(value: String): WorkTimeSettingData = withRuleField("lateType", value)

    fun withAbsentType(value: String): WorkTimeSettingData = withRuleField("absentType", value)

    fun toMap(): Map<String, Any?> = normalize().raw

    private fun withWorkTimeField(key: String, value: Any?): WorkTimeSettingData {
        // Starting from a normalized map guarantees the defaults exist, and each level is copied
        // into a new mutable map rather than edited in place.
        val root = normalize().raw.toMutableMap()
        val group = (root["group"].asMap() ?: emptyMap()).toMutableMap()
        val workTime = (group["workTime"].asMap() ?: emptyMap()).toMutableMap()
        workTime[key] = value
        group["workTime"] = workTime
        root["group"] = group
        // Normalizing again re-runs normalizeWeekList on the new week and fills any keys still
        // missing.
        return copy(raw = root).normalize()
    }

    private fun withRuleField(key: String, value: Any?): WorkTimeSettingData {
        val root = normalize().raw.toMutableMap()
        val rule = (root["ruleSetting"].asMap() ?: emptyMap()).toMutableMap()
        rule[key] = value
        root["ruleSetting"] = rule
        return copy(raw = root).normalize()
    }

    fun normalize(): WorkTimeSettingData {
        // An empty raw map is replaced by createDefaultWorkTimeSettingMap(groupId); a nonempty map
        // is kept, and only missing or blank entries are filled.
        val map = (if (raw.isEmpty()) createDefaultWorkTimeSettingMap(groupId) else raw).toMutableMap()
        // Prefer own id, then the top-level "groupId", then the one inside "group"
        val groupIdValue = groupId.takeIf { it > 0L }
            ?: map["groupId"].asLong().takeIf { it > 0L }
            ?: (map["group"].asMap() ?: emptyMap())["groupId"].asLong()
        val group = (map["group"].asMap() ?: emptyMap()).toMutableMap()
        val workTime = (group["workTime"].asMap() ?: emptyMap()).toMutableMap()
        val outSetting = (map["outSetting"].asMap() ?: emptyMap()).toMutableMap()
        val ruleSetting = (map["ruleSetting"].asMap() ?: emptyMap()).toMutableMap()

        // An existing week is kept but normalized again; only a missing key gets defaultWeekList.
        if (!workTime.containsKey("week")) workTime["week"] = defaultWeekList else workTime["week"] = normalizeWeekList(workTime["week"])
        if (workTime["start"].asString().isBlank()) workTime["start"] = "09:00"
        if (workTime["end"].asString().isBlank()) workTime["end"] = "18:00"
        // Ids are written to both levels only when positive; for example, own id 0 and a top-level
        // 12 store 12 in map and group.
        if (groupIdValue > 0L) {
            map["groupId"] = groupIdValue
            group["groupId"] = groupIdValue
        }
        if (group["name"].asString().isBlank()) group["name"] = "考勤"
        // containsKey checks keep a present key whatever its value, whereas the isBlank checks
        // also replace blank strings.
        if (!group.containsKey("exclude")) group["exclude"] = emptyList<Any>()
        if (group["attendanceType"].asString().isBlank()) group["attendanceType"] = "固定时间上下班"
        if (group["clockType"].asString().isBlank()) group["clockType"] = "地点打卡"
        if (!group.containsKey("addressList")) group["addressList"] = emptyList<Any>()
        group["workTime"] = workTime

        // The outSetting flags default to true only when absent, while the ruleSetting ifTakephoto
        // flag defaults to false.
        if (!outSetting.containsKey("status")) outSetting["status"] = true
        if (!outSetting.containsKey("ifTakephoto")) outSetting["ifTakephoto"] = true
        if (!outSetting.containsKey("ifRemarks")) outSetting["ifRemarks"] = true

        if (!ruleSetting.containsKey("ifTakephoto")) ruleSetting["ifTakephoto"] = false
        ruleSetting["lateType"] = ruleSetting["lateType"].asString()
        ruleSetting["absentType"] = ruleSetting["absentType"].asString()
        if (!ruleSetting.containsKey("specialDate")) ruleSetting["specialDate"] = emptyList<Any>() else ruleSetting["specialDate"] = ruleSetting["specialDate"].asStringList()

        if (map["status"].asString().isBlank()) map["status"] = "开启"
        map["group"] = group
        map["outSetting"] = outSetting
        map["ruleSetting"] = ruleSetting
        // The resolved id is returned in the groupId field too, so the field and the map agree.
        return copy(groupId = groupIdValue, raw = map)
    }
}
