/*
 * Mutable holder for one record form: an id, a sex code, and one model object per field section,
 * each created as soon as the holder is built. The id and sex are reassignable vars, but each
 * section reference is a fixed val, so callers change a section by mutating its object in place
 * rather than replacing it. RecordCreateInitialState carries an instance of this holder as its
 * form.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create

import cn.valrorio.common.models.RecordAddressDoc
import cn.valrorio.common.models.RecordAvatarDoc
import cn.valrorio.common.models.RecordBirthdayDoc
import cn.valrorio.common.models.RecordBossDoc
import cn.valrorio.common.models.RecordCarAcDoc
import cn.valrorio.common.models.RecordContractDateDoc
import cn.valrorio.common.models.RecordContractFileDoc
import cn.valrorio.common.models.RecordCreateInfo
import cn.valrorio.common.models.RecordDepartmentDoc
import cn.valrorio.common.models.RecordDrivingLicenceImgsDoc
import cn.valrorio.common.models.RecordEducationDoc
import cn.valrorio.common.models.RecordIdcardDoc
import cn.valrorio.common.models.RecordIdcardImgsDoc
import cn.valrorio.common.models.RecordImgsDoc
import cn.valrorio.common.models.RecordNameDoc
import cn.valrorio.common.models.RecordOffDateDoc
import cn.valrorio.common.models.RecordOffFileDoc
import cn.valrorio.common.models.RecordOnDateDoc
import cn.valrorio.common.models.RecordPhoneDoc
import cn.valrorio.common.models.RecordPhoneInfo
import cn.valrorio.common.models.RecordRemarkDoc
import cn.valrorio.common.models.RecordResumeDoc
import cn.valrorio.common.models.RecordSalaryDoc
import cn.valrorio.common.models.RecordWorkStatusDoc

internal class RecordCreateFormState {
    /**
     * Defaults to 0L, and nothing in this class assigns it otherwise.
     */
    var id: Long = 0L
    /**
     * Defaults to 1, and the class applies no range check to values assigned later.
     */
    var sex: Int = 1

    /**
     * Every section below is built with its no-argument constructor, so a fresh holder never has a
     * null section.
     */
    val info = RecordCreateInfo()
    val phoneInfo = RecordPhoneInfo()
    val avatar = RecordAvatarDoc()
    val name = RecordNameDoc()
    val idcard = RecordIdcardDoc()
    val idcardImgs = RecordIdcardImgsDoc()
    val drivingLicenceImgs = RecordDrivingLicenceImgsDoc()
    val birthday = RecordBirthdayDoc()
    val phone = RecordPhoneDoc()
    val address = RecordAddressDoc()
    val department = RecordDepartmentDoc()
    val carAc = RecordCarAcDoc()
    val boss = RecordBossDoc()
    val salary = RecordSalaryDoc()
    val contractDate = RecordContractDateDoc()
    val contractFile = RecordContractFileDoc()
    val workStatus = RecordWorkStatusDoc()
    val education = RecordEducationDoc()
    val resume = RecordResumeDoc()
    val onDate = RecordOnDateDoc()
    val offDate = RecordOffDateDoc()
    val offFile = RecordOffFileDoc()
    val imgs = RecordImgsDoc()
    val remark = RecordRemarkDoc()
}
