/*
 * Calls the system service's visitPage with the fixed code 66 and returns its int result.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

import cn.valrorio.common.services.systemService

internal suspend fun visitNotepadPage(): Int {
    return systemService.visitPage(66)
}
