/*
 * Tests the address-book picker with no server. A content provider registered under the contacts
 * authority answers every query with three fixed rows. READ_CONTACTS is granted, and the runtime
 * user is marked as having already allowed contact access. The page is given an ignore list,
 * earlier picks and a callback event name. The test checks that ignored numbers are hidden and
 * that confirming sends the earlier picks plus the new pick on that event, then closes the page.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddressbookPageTest {
    @get:Rule
    val compose = createComposeRule()

    /** The phone's contacts, as the system contacts provider answers a phone-number query. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        // Selection, projection and sort are ignored: every query gets the same three rows, with
        // name and number columns.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                // A number written with spaces.
                addRow(arrayOf("Alice", "138 0000 0001"))
                // A number with the +86 prefix; the result expects it back as 13800000002.
                addRow(arrayOf("Bob", "+8613800000002"))
                // Matches the page's ignore entry, so it must not be listed.
                addRow(arrayOf("Carol", "13800000003"))
            }
        // Only queries are answered; type, insert, delete and update do nothing.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        // Finishes any modal left open by an earlier test, using the default result.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Registering under ContactsContract.AUTHORITY sends the page's contact queries to
        // PhoneContacts.
        Robolectric.buildContentProvider(PhoneContacts::class.java).create(ContactsContract.AUTHORITY)
        // Without this grant the page could not read the provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The signed-in user already allowed the app to read the address book
        userService.setRuntimeUser(userService.user.copy(userId = 7L, getContactsPermission = "1"))
    }

    @After
    fun tearDown() {
        // Puts back user id 0; the contact permission flag set in setUp is left as it is.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun thePickedContactsAndTheEarlierPicksAreSentBack() {
        var result: Any? = null
        var closed = false
        EventUtil.on("addressbook_1") { result = it }
        compose.setContent {
            UniPromptHost {
                BookManageContactsAddressbookPage(
                    mapOf(
                        "callbackEvent" to "addressbook_1",
                        "ignore" to listOf(mapOf("name" to "Carol", "phone" to "13800000003")),
                        "selected" to listOf(mapOf("name" to "Dan", "phone" to "13900000009", "isUser" to false)),
                    ),
                    { closed = true },
                )
            }
        }
        // Contacts load asynchronously, so the test waits until the first row is shown.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Alice")).fetchSemanticsNodes().isNotEmpty() }
        // The ignored number is not listed
        assertTrue(compose.onAllNodes(hasText("Carol")).fetchSemanticsNodes().isEmpty())
        // Picks Bob, whose number arrived as +8613800000002.
        compose.onNodeWithText("Bob").performClick()
        compose.waitForIdle()
        // 确定 sends the result and closes the page.
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        assertTrue(closed)
        // The earlier pick, Dan, comes first and unchanged; Bob follows with the +86 prefix gone
        // and isUser true.
        assertEquals(
            listOf(
                mapOf("name" to "Dan", "phone" to "13900000009", "isUser" to false),
                mapOf("name" to "Bob", "phone" to "13800000002", "isUser" to true),
            ),
            result,
        )
    }
}
