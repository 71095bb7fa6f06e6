/*
 * Private helper that shows a short toast saying a disabled member's details cannot be viewed.
 */
package cn.valrorio.book.pages.book.manage.contacts.history_info

import cn.valrorio.common.utils.Uni

private fun disabledMemberToast() {
    //已禁用的成员不支持查看信息
    Uni.showShortToast("无法查看禁用成员信息")
}
