/*
 * Builds a callback that forwards any selected members value to onAlarmMembersSelected.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState

fun memberSub(formAlarmMembers: MutableState<List<Map<String, Any?>>>): (Any?) -> Unit = { members ->
    onAlarmMembersSelected(formAlarmMembers, members)
}
