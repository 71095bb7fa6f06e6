package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

/** 科目页签状态缓存快照。 */
internal data class SubjectTabSnapshot(
    val bsId: Long,
    val typeId: String,
    val queryParam: SubjectQueryParam,
    val pageInfo: SubjectPageInfo,
    val subjects: List<SubjectRow>,
    val categoryList: List<SubjectCategoryItem>,
    val dateList: List<String>
)
