/*
 * Holds the shop, the current and initial forms, and the scroll offset together.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.add_member

import cn.valrorio.common.models.Shop

internal data class AddMemberReturnSnapshot(
    val shop: Shop?,
    val form: AddMemberForm,
    val initialForm: AddMemberForm,
    val scrollPosition: Int,
)
