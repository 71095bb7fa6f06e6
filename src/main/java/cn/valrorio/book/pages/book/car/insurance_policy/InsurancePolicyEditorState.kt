package cn.valrorio.book.pages.book.car.insurance_policy

/** 保险保单编辑页 UI 状态。 */
internal data class InsurancePolicyEditorState(
    val policyData: InsurancePolicyData = InsurancePolicyData(),
    val currentTab: Int = 0,
    val link: String = "",
    val pdfUrl: String = "",
    val imgList: List<String> = emptyList(),
    val showLink: Boolean = false,
    val isSave: Boolean = false,
    val isModify: Boolean = false
)
