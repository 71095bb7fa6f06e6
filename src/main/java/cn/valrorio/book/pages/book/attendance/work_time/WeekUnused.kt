package cn.valrorio.book.pages.book.attendance.work_time

// Week page's own copy of normalizeWeekList; WorkTime.kt's copy (same package) is the one built.
/**
 * Turns any week input into an ordered list of day keys with no duplicates. A leading "周" is
 * stripped, so "周一" and "一" both give "一". Anything outside WEEK_KEYS is dropped. Order follows
 * the first time each key appears, not the order of the week.
 */
internal fun normalizeWeekList(value: Any?): List<String> {
    val source = asStringList(value)
    val normalized = mutableListOf<String>()
    source.forEach { raw ->
        val key = raw.replace("周", "").trim()
        if (key in WEEK_KEYS && key !in normalized) {
            normalized += key
        }
    }
    return normalized
}

