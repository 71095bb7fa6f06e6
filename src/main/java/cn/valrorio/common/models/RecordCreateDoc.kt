package cn.valrorio.common.models

/**
 * Every field has a default, so the class can be built with no arguments and filled in one field
 * at a time through its mutable properties. Lists start empty rather than null. carAc starts at
 * -1, unlike sex at 1 and the other Int fields at 0, so an unset carAc can be told apart from 0.
 */
data class RecordCreateDoc(
    //员工id
    var id: Long = 0,
    //头像
    var avatar: String = "",
    //真实名字
    var realname: String = "",
    //性别
    var sex: Int = 1,
    //身份证号
    var idcard: String = "",
    //身份证扫描件
    var idcardImgs: List<String> = listOf(),
    //驾驶证扫描件
    var drivingLicenceImgs: List<String> = listOf(),
    //生日
    var birthday: String = "",
    //生日格式
    var birthdayType: Int = 0,
    //手机号
    var phone: String = "",
    //户籍省
    var province: String = "",
    //户籍城市
    var city: String = "",
    //居住地址
    var address: String = "",
    //部门
    var department: String = "",
    //是否是二级维护
    var carAc: Int = -1,
    //二级维护证书扫描件图片
    var acImgs: List<String> = listOf(),
    //直属上级
    var boss: String = "",
    //直属上级id
    var bossId: Long = 0,
    //薪资
    var salary: String = "",
    //薪资备注
    var salaryRemark: String = "",
    //劳动合同起始时间
    var contractStart: String = "",
    //劳动合同截止时间
    var contractEnd: String = "",
    //劳动合同附件
    var contractFile: List<Any> = listOf(),
    //在职状态
    var workSt: Int = 0,
    //学历
    var education: String = "",
    //个人简历
    var resumeFile: List<Any> = listOf(),
    //入职日期
    var onDate: String = "",
    //离职日期
    var offDate: String = "",
    //离职附件
    var offFile: List<Any> = listOf(),
    //图片
    var imgs: List<Any> = listOf(),
    //备注
    var remark: String = ""
)
