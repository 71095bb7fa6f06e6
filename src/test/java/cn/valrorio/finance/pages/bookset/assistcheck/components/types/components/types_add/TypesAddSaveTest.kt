/*
 * Calls saveTypesAdd directly, with no UI, against a live server. A form with a category type
 * returns true and publishes the new category on the form's event name, with props num, name and
 * comment. A form without a type returns false. The listener is registered before the call and
 * removed afterward.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.types.components.types_add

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
class TypesAddSaveTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun newCategoryIsSavedWithTheBuiltInFieldsAndTheListIsTold() = runBlocking {
        var told: Any? = null
        // The token from on() is the handle off() needs to remove this one listener.
        val token = EventUtil.on("assistcheck.type") { told = it }
        try {
            assertTrue(saveTypesAdd(7L, TypesAddFormState(event = "assistcheck.type", bsId = 3L, type = "车辆")))
        } finally {
            EventUtil.off("assistcheck.type", token)
        }
        // If no event came, told stays null and the cast throws, failing the test.
        val props = (told as Map<*, *>)["props"] as List<*>
        assertEquals(listOf("num", "name", "comment"), props.map { (it as Map<*, *>)["prop"] })
    }

    @Test
    fun categoryWithoutNameIsNotSent() = runBlocking {
        // No type is given, so the form has no category name; only the false return is checked
        // here.
        assertFalse(saveTypesAdd(7L, TypesAddFormState(bsId = 3L)))
    }
}
