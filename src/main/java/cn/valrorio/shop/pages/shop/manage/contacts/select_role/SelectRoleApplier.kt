/*
 * Builds an applier record from a loosely typed value that is expected to be a map. Each field is
 * read by key and given a fallback key where one exists; the data class defaults cover the rest.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.select_role

import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString

data class SelectRoleApplier(
    val id: Long = 0L,
    val date: String = "",
    val phone: String = "",
    val portraitUrl: String = "",
    val name: String = "",
    val storeName: String = ""
) {
    companion object {
        // "applyId" and "portrait" are used when "id" and "portraitUrl" are absent.
        fun from(value: Any?): SelectRoleApplier {
            // When asMap yields null, the result uses every constructor default: id 0 and empty
            // strings.
            val map = value.asMap() ?: return SelectRoleApplier()
            return SelectRoleApplier(
                id = map["id"].asLong(map["applyId"].asLong()),
                date = map["date"].asString(),
                phone = map["phone"].asString(),
                portraitUrl = map["portraitUrl"].asString(map["portrait"].asString()),
                name = map["name"].asString(),
                storeName = map["storeName"].asString()
            )
        }
    }
}
