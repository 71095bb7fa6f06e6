/*
 * Passes a visit id to the system service's leavePage call.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

import cn.valrorio.common.services.systemService

internal suspend fun leaveNotepadPage(id: Int) {
    systemService.leavePage(id)
}
