/*
 * Holds one contact record with a default for every field, and turns it into a map keyed by
 * property name so it can be passed along a route. The record's fields are copied into the map as
 * they are, except the file lists, which are converted item by item.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.record

/**
 * With no arguments this builds an empty record: id 0, sex 1, carAc -1, birthdayType and workSt 0,
 * and every string and list empty.
 */
internal data class RecordDocData(
    val id: Long = 0L,
    val avatar: String = "",
    val realname: String = "",
    val sex: Int = 1,
    val idcard: String = "",
    val idcardImgs: List<String> = emptyList(),
    val drivingLicenceImgs: List<String> = emptyList(),
    val birthday: String = "",
    val birthdayType: Int = 0,
    val phone: String = "",
    val province: String = "",
    val city: String = "",
    val address: String = "",
    val department: String = "",
    val carAc: Int = -1,
    val acImgs: List<String> = emptyList(),
    val boss: String = "",
    val bossId: String = "",
    val salary: String = "",
    val salaryRemark: String = "",
    val contractStart: String = "",
    val contractEnd: String = "",
    val contractFile: List<RecordFileItem> = emptyList(),
    val workSt: Int = 0,
    val education: String = "",
    val resumeFile: List<RecordFileItem> = emptyList(),
    val onDate: String = "",
    val offDate: String = "",
    val offFile: List<RecordFileItem> = emptyList(),
    val imgs: List<RecordFileItem> = emptyList(),
    val remark: String = "",
    val joinDate: String = "",
    val leaveDate: String = "",
) {
    /**
     * Keys match the property names exactly, so a reader of the map must use the same names. No
     * value is null, because no property is nullable. The string lists idcardImgs,
     * drivingLicenceImgs and acImgs go in unchanged. The four RecordFileItem lists each hold their
     * items' own toRouteMap results.
     */
    fun toRouteMap(): Map<String, Any?> {
        // mapOf keeps insertion order. A new property must also get an entry here, or it will not
        // appear in the map.
        return mapOf(
            "id" to id,
            "avatar" to avatar,
            "realname" to realname,
            "sex" to sex,
            "idcard" to idcard,
            "idcardImgs" to idcardImgs,
            "drivingLicenceImgs" to drivingLicenceImgs,
            "birthday" to birthday,
            "birthdayType" to birthdayType,
            "phone" to phone,
            "province" to province,
            "city" to city,
            "address" to address,
            "department" to department,
            "carAc" to carAc,
            "acImgs" to acImgs,
            "boss" to boss,
            "bossId" to bossId,
            "salary" to salary,
            "salaryRemark" to salaryRemark,
            "contractStart" to contractStart,
            "contractEnd" to contractEnd,
            "contractFile" to contractFile.map { it.toRouteMap() },
            "workSt" to workSt,
            "education" to education,
            "resumeFile" to resumeFile.map { it.toRouteMap() },
            "onDate" to onDate,
            "offDate" to offDate,
            "offFile" to offFile.map { it.toRouteMap() },
            "imgs" to imgs.map { it.toRouteMap() },
            "remark" to remark,
            "joinDate" to joinDate,
            "leaveDate" to leaveDate,
        )
    }
}
