/*
 * Maintenance person record that can be turned into a navigation route map.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

/** 维保人员。 */
data class MaintainPerson(
	/** 人员 ID。 */
	val userId: Long = 0,
	/** 人员名称。 */
	val name: String = ""
	,
	/** 原始数据。 */
	val rawData: Map<String, Any?> = emptyMap(),
) {
	/**
	 * Map plus lets userId and name override same-named raw entries.
	 */
	fun toRouteMap(): Map<String, Any?> = rawData + linkedMapOf(
		"userId" to userId,
		"name" to name
	)
}
