/*
 * Fills FakeMediaStore with five document rows, drives the file picker through UniChooseFile and
 * FilePickerActivity, then checks the group loader on the same rows. The picker test follows the
 * host's launch intent into the picker activity and polls until its list fills. It then picks a
 * row and passes the picker's result back to UniChooseFile, so the callback receives content URIs.
 */
package cn.valrorio.common.utils.FilePicker

import android.app.Activity
import android.content.ContentValues
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import cn.valrorio.common.R
import cn.valrorio.common.utils.FakeMediaStore
import com.ba.filepicker.loader.EssGroupTypeLoader
import com.ba.filepicker.model.GroupType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FilePickerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val files = MediaStore.Files.getContentUri("external")
    private lateinit var store: FakeMediaStore

    /** A document folder with a PDF, a Word file, a text file, an empty PDF and a PDF gone from disk. */
    @Before
    fun device() {
        // Robolectric's MIME map starts with no pdf entry, so it is added to let lookups of the
        // pdf extension resolve.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        ShadowEnvironment.addExternalDir("storage")
        store = FakeMediaStore.install()
        // A byte count of -1 writes no file but still records a size of 5, which leaves gone.pdf
        // in the store with nothing on disk. A count of 0 writes an empty file.
        listOf(
            Triple("report.pdf", "application/pdf", 5), Triple("plan.doc", "application/msword", 5),
            Triple("notes.txt", "text/plain", 5), Triple("empty.pdf", "application/pdf", 0), Triple("gone.pdf", "application/pdf", -1)
        ).forEach { (name, mime, bytes) ->
            val file = File(app.filesDir, name)
            if (bytes >= 0) file.writeBytes(ByteArray(bytes))
            store.insert(files, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.TITLE, name.substringBefore('.'))
                put(MediaStore.MediaColumns.DATA, file.path); put(MediaStore.MediaColumns.RELATIVE_PATH, "Documents/")
                put(MediaStore.MediaColumns.SIZE, if (bytes < 0) 5 else bytes); put(MediaStore.MediaColumns.MIME_TYPE, mime)
                // media_type 0 and a Documents/ path keep these rows out of the images, video and
                // downloads collections.
                put(MediaStore.MediaColumns.DATE_MODIFIED, 100L); put("media_type", 0)
            })
        }
    }

    @Test
    fun pdfIsListedChosenAndHandedToTheCaller() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var paths: List<String>? = null
        // At most one PDF, with the extension given in upper case.
        UniChooseFile.chooseFile(host, UniChooseFile.Options(maxCount = 1, type = "application/pdf", extensions = setOf(".PDF")),
            object : UniChooseFile.Callback { override fun onSuccess(result: UniChooseFile.ChooseFileResult) { paths = result.tempFilePaths } })
        val request = shadowOf(host).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.recycler_files)
        // Up to 500 rounds of 10 ms, idling the main looper each time, until the list has rows.
        repeat(500) { if (list.childCount == 0) { Thread.sleep(10); ShadowLooper.idleMainLooper() } }

        // The last child is not read as a file row. Only gone.pdf and report.pdf appear, so
        // empty.pdf, plan.doc and notes.txt are left out.
        val names = (0 until list.childCount - 1).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_file_name).text.toString() }
        assertEquals(listOf("gone.pdf", "report.pdf"), names)
        // Child 1 is report.pdf.
        list.getChildAt(1).performClick()
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        UniChooseFile.handleActivityResult(request.requestCode, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // report.pdf was the first row inserted, so its id is 1. The caller gets the Files URI
        // with /1 appended, not a file path.
        assertEquals(listOf("$files/1"), paths)
    }

    @Test
    fun groupLoaderListsTheTypesFilesThatAreStillOnDisk() {
        val loader = EssGroupTypeLoader.newInstance(app, GroupType("文档", "pdf", "doc"), 0) as EssGroupTypeLoader
        loader.loadInBackground()!!.use { assertEquals(3, it.count) }
        // Of the matching rows only gone.pdf has no file on disk, and essFileList ends up one item
        // shorter than the cursor's three rows.
        assertEquals(2, loader.essFileList.size)
    }
}
