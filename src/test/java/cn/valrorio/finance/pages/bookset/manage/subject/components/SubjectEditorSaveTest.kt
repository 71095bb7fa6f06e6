/*
 * Checks saveSubjectEditor against a StandInServer started for each test. The first test builds a
 * subject from the add page's route parameters and saves it, which is announced on the
 * "subject.type" event with its code. The second shows that a subject with no name makes the save
 * return false. setUp publishes the server's base URL as the valrorio.server property, initialises
 * StorageUtil with the Robolectric application and sets the current bookset id to 3. tearDown
 * stops the server and clears the property, so the next test starts without them.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.components

import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubjectEditorSaveTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        booksetManagerService.currentBsId = 3L
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun newSubjectUnderItsParentIsSavedAndTheSubjectPageIsTold() = runBlocking {
        // As the subject page opens the add page: parent 1002 and the next free code.
        val state = mapOf("pageMode" to "add", "routeParam" to mapOf("event" to "subject.type", "item" to mapOf(
            "isAdd" to true, "parent" to mapOf("code" to "1002", "name" to "银行存款", "type" to 0, "orien" to 0), "next" to "100201",
        ))).toSubjectEditorState()
        // The route map's parent code, 1002, is copied into the state's subject as its parent,
        // before any name is set.
        assertEquals("1002", state.subject.parent)
        var told: Any? = null
        // The listener is added before the save and removed in finally, so a failing assertion
        // cannot leave it on the shared EventUtil for later tests.
        val token = EventUtil.on("subject.type") { told = it }
        try {
            assertTrue(saveSubjectEditor(7L, state.copy(subject = state.subject.copy(name = "工商银行"))))
        } finally {
            EventUtil.off("subject.type", token)
        }
        // The code told is the route map's "next" value, 100201, not the parent's 1002.
        assertEquals("100201", (told as Map<*, *>)["code"])
    }

    @Test
    fun subjectWithoutNameIsNotSent() = runBlocking {
        // Only a code is given, so the blank name is what makes the save answer false.
        assertFalse(saveSubjectEditor(7L, SubjectEditorState(subject = SubjectEditorSubjectItem(code = "100201"))))
    }
}
