/*
 * Holds one contact with a role and three start/end date pairs for stock, sold and daily ranges.
 * DateRangeField gives keyed access to those dates, mergeMissingFrom fills gaps from another
 * record, and toRouteMap flattens everything into a map.
 */
package cn.valrorio.book.pages.book.manage.contacts.date_range

data class DateRangeContactInfo(
    val userId: Long = 0,
    val name: String = "",
    val phone: String = "",
    val role: String = "",
    val roleId: Long = 0,
    val roleName: String = "",
    val portrait: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val soldStartDate: String = "",
    val soldEndDate: String = "",
    val dailyStartDate: String = "",
    val dailyEndDate: String = "",
) {
    /**
     * Falls back to phone when name is blank or only whitespace.
     */
    fun displayName(): String = name.ifBlank { phone }

    /**
     * StockStart and StockEnd read startDate and endDate, which have no stock prefix.
     */
    fun fieldValue(field: DateRangeField): String = when (field) {
        DateRangeField.StockStart -> startDate
        DateRangeField.StockEnd -> endDate
        DateRangeField.SoldStart -> soldStartDate
        DateRangeField.SoldEnd -> soldEndDate
        DateRangeField.DailyStart -> dailyStartDate
        DateRangeField.DailyEnd -> dailyEndDate
    }

    /**
     * Returns an edited copy and leaves this instance unchanged, so one editor can set any of the
     * six dates by field.
     */
    fun withField(field: DateRangeField, value: String): DateRangeContactInfo = when (field) {
        DateRangeField.StockStart -> copy(startDate = value)
        DateRangeField.StockEnd -> copy(endDate = value)
        DateRangeField.SoldStart -> copy(soldStartDate = value)
        DateRangeField.SoldEnd -> copy(soldEndDate = value)
        DateRangeField.DailyStart -> copy(dailyStartDate = value)
        DateRangeField.DailyEnd -> copy(dailyEndDate = value)
    }

    /**
     * A value in this record is kept unless it is blank, or for roleId, zero or less. userId is
     * never taken from other.
     */
    fun mergeMissingFrom(other: DateRangeContactInfo): DateRangeContactInfo = copy(
        name = name.ifBlank { other.name },
        phone = phone.ifBlank { other.phone },
        role = role.ifBlank { other.role },
        roleId = if (roleId > 0) roleId else other.roleId,
        roleName = roleName.ifBlank { other.roleName },
        portrait = portrait.ifBlank { other.portrait },
        startDate = startDate.ifBlank { other.startDate },
        endDate = endDate.ifBlank { other.endDate },
        soldStartDate = soldStartDate.ifBlank { other.soldStartDate },
        soldEndDate = soldEndDate.ifBlank { other.soldEndDate },
        dailyStartDate = dailyStartDate.ifBlank { other.dailyStartDate },
        dailyEndDate = dailyEndDate.ifBlank { other.dailyEndDate },
    )

    /**
     * Keys match the property names, and blank values are still included.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "name" to name,
        "phone" to phone,
        "role" to role,
        "roleId" to roleId,
        "roleName" to roleName,
        "portrait" to portrait,
        "startDate" to startDate,
        "endDate" to endDate,
        "soldStartDate" to soldStartDate,
        "soldEndDate" to soldEndDate,
        "dailyStartDate" to dailyStartDate,
        "dailyEndDate" to dailyEndDate,
    )
}
