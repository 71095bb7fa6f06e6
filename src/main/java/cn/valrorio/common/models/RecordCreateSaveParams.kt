/*
 * Holds the fields of a record to be saved in one mutable data class and turns them into a
 * key/value map. Every property has a default, so an instance built with no arguments has zero
 * ids, empty strings and lists, sex 1 and carAc -1; callers set only what they have, then call
 * toMap.
 */
package cn.valrorio.common.models

/**
 * 档案 保存 参数
 */
data class RecordCreateSaveParams(
    var id: Long = 0,
    var userId: Long = 0,
    var bookId: Long = 0,
    var targetId: Long = 0,
    var avatar: String = "",
    var realname: String = "",
    var sex: Int = 1,
    var idcard: String = "",
    var idcardImgs: List<String> = emptyList(),
    var drivingLicenceImgs: List<String> = emptyList(),
    var birthday: String = "",
    var birthdayType: Int = 0,
    var phone: String = "",
    var province: String = "",
    var city: String = "",
    var address: String = "",
    var department: String = "",
    var carAc: Int = -1,
    var acImgs: List<String> = emptyList(),
    var boss: String = "",
    var bossId: Long = 0,
    var salary: String = "",
    var salaryRemark: String = "",
    var contractStart: String = "",
    var contractEnd: String = "",
    var contractFile: List<Any> = emptyList(),
    var workSt: Int = 0,
    var education: String = "",
    var resumeFile: List<Any> = emptyList(),

    var onDate: String = "",
    var offDate: String = "",
    var offFile: List<Any> = emptyList(),

    var imgs: List<Any> = emptyList(),

    var remark: String = ""
) {


    /**
     * Builds a new map from the current property values on each call, so later changes to the var
     * fields do not show in a map already returned. Keys are written by hand to match the property
     * names, so renaming a property means editing its key too.
     */
    fun toMap(): Map<String, Any?> {
        // mapOf keeps insertion order, so iteration runs from id to remark as listed; values are
        // typed Any? though no property is nullable.
        return mapOf(
            "id" to id,
            "userId" to userId,
            "bookId" to bookId,
            "targetId" to targetId,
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
            "contractFile" to contractFile,
            "workSt" to workSt,
            "education" to education,
            "resumeFile" to resumeFile,

            "onDate" to onDate,
            "offDate" to offDate,
            "offFile" to offFile,
            "imgs" to imgs,

            "remark" to remark
        )
    }
}
