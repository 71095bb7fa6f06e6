/*
 * Drives the image picker end to end on a two-photo album held in FakeMediaStore. UniChooseImage
 * launches ImageGridActivity, and the grid can hand an item to ImageEditActivity. The grid's
 * result then goes back through UniChooseImage.handleActivityResult to an Answer callback. Work
 * the activities post is driven by waitUntil, which idles the main looper between checks. Further
 * tests cover the selection limit, back as a cancel, a denied album permission showing the
 * caller's purpose text, and the crop view cutting a dragged frame from a 60x40 JPEG.
 */
package cn.valrorio.common.utils.MediaPicker

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcelable
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import cn.valrorio.common.R
import cn.valrorio.common.utils.FakeMediaStore
import cn.valrorio.common.utils.MediaPicker.bean.ImageItem
import cn.valrorio.common.utils.MediaPicker.ui.ImageCropActivity
import cn.valrorio.common.utils.MediaPicker.ui.ImageEditActivity
import cn.valrorio.common.utils.MediaPicker.ui.ImageGridActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImagePickerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Two photos in the album, the newer one first in the grid. */
    private fun album(): List<File> {
        // Granted here, so only tests that call album have album permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val store = FakeMediaStore.install()
        // old.jpg is modified at 100 and new.jpg at 200, and the list keeps that order, so a
        // caller's second element is the newer photo.
        return listOf("old.jpg" to 100L, "new.jpg" to 200L).map { (name, modified) ->
            val file = File(app.cacheDir, name)
            // A real 60x40 JPEG, so decoding, editing and cropping work on actual pixels.
            file.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            store.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.DATA, file.path)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/"); put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera")
                put(MediaStore.MediaColumns.BUCKET_ID, "7"); put(MediaStore.MediaColumns.SIZE, file.length())
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg"); put(MediaStore.MediaColumns.DATE_MODIFIED, modified)
                put("media_type", 1)
            })
            file
        }
    }

    private fun waitUntil(done: () -> Boolean) {
        // At most 2000 rounds of 10 ms, about 20 s, idling the main looper before each check so
        // posted work has run.
        repeat(2000) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The host page asks UniChooseImage for photos; returns the grid it opened, laid out. */
    private fun openGrid(count: Int, callback: UniChooseImage.Callback): Pair<Activity, ImageGridActivity> {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Album only and original size; count is the selection limit the tests rely on.
        UniChooseImage.chooseImage(host, UniChooseImage.Options(count = count, sizeType = listOf("original"), sourceType = listOf("album")), callback)
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(UniChooseImage.REQUEST_CODE_CHOOSE, request.requestCode)
        val grid = Robolectric.buildActivity(ImageGridActivity::class.java, request.intent).setup().get()
        val recycler = grid.findViewById<RecyclerView>(R.id.recycler)
        // Both the adapter and the laid-out children must reach 2 before any child is clicked.
        waitUntil { recycler.adapter!!.itemCount == 2 && recycler.childCount == 2 }
        return host to grid
    }

    private class Answer : UniChooseImage.Callback {
        var result: UniChooseImage.ChooseImageResult? = null
        var failure: String? = null
        override fun onSuccess(result: UniChooseImage.ChooseImageResult) { this.result = result }
        override fun onFail(errMsg: String) { failure = errMsg }
    }

    @Test
    fun photoIsChosenEditedAndHandedToTheCaller() {
        val (_, newer) = album()
        val answer = Answer()
        val (host, grid) = openGrid(1, answer)
        grid.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).performClick()

        grid.findViewById<View>(R.id.btn_edit).performClick()
        val editRequest = shadowOf(grid).nextStartedActivityForResult
        // Child 0, clicked above, is new.jpg. The edit request carries that item, still pointing
        // at the original file.
        assertEquals(newer.path, editRequest.intent.getParcelableExtra<ImageItem>("extra_edit_image_item")!!.path)
        val editor = Robolectric.buildActivity(ImageEditActivity::class.java, editRequest.intent).setup().get()
        editor.findViewById<View>(R.id.btn_ok).performClick()
        waitUntil { editor.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        val edited = shadowOf(editor).resultIntent.getParcelableExtra<ImageItem>("extra_edit_image_item")!!
        // Saving the edit writes a new file, so the item's path changes.
        assertNotEquals(newer.path, edited.path)

        // The editor's result is fed to the grid by hand before the grid is confirmed.
        shadowOf(grid).receiveResult(editRequest.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        grid.findViewById<View>(R.id.btn_ok).performClick()
        assertEquals(ImagePicker.RESULT_CODE_ITEMS, shadowOf(grid).resultCode)
        // True means the request code was UniChooseImage's own. The callback arrives later, hence
        // the wait.
        assertTrue(UniChooseImage.handleActivityResult(host, UniChooseImage.REQUEST_CODE_CHOOSE, shadowOf(grid).resultCode, shadowOf(grid).resultIntent))
        waitUntil { answer.result != null }
        // The caller gets the edited item's uri, not the original file's path, and the edited file
        // decodes.
        assertEquals(listOf(edited.uri), answer.result!!.tempFilePaths)
        assertTrue(BitmapFactory.decodeFile(edited.path).width > 0)
    }

    @Test
    fun selectionStopsAtTheLimitAndBackIsACancel() {
        album()
        val answer = Answer()
        val (host, grid) = openGrid(1, answer)
        val recycler = grid.findViewById<RecyclerView>(R.id.recycler)
        recycler.getChildAt(0).performClick()
        // The second click is refused at the limit of 1, leaving one selection and a limit toast.
        recycler.getChildAt(1).performClick()
        assertEquals(1, ImagePicker.getInstance().selectedImages.size)
        assertEquals(app.getString(R.string.ip_select_limit, 1), ShadowToast.getTextOfLatestToast())

        grid.onBackPressed()
        assertEquals(ImagePicker.RESULT_CODE_BACK, shadowOf(grid).resultCode)
        // Back is passed with no data, and the callback reports it as a cancel failure.
        UniChooseImage.handleActivityResult(host, UniChooseImage.REQUEST_CODE_CHOOSE, shadowOf(grid).resultCode, null)
        assertEquals("chooseImage:fail cancel", answer.failure)
    }

    @Test
    fun deniedAlbumShowsTheCallersPurpose() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // album is not called, so no permission is granted. The purpose has spaces around it to
        // show that they are trimmed.
        UniChooseImage.chooseImage(host, UniChooseImage.Options(sourceType = listOf("album"), permissionPurpose = " 用于上传车辆照片 "), Answer())
        val grid = Robolectric.buildActivity(ImageGridActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val asked = shadowOf(grid).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), asked.requestedPermissions.toList())
        // On denial the grid shows its permission guide with the purpose, trimmed.
        grid.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(View.VISIBLE, grid.findViewById<View>(R.id.permission_guide).visibility)
        assertEquals("用于上传车辆照片", grid.findViewById<TextView>(R.id.tv_permission_message).text.toString())
    }

    @Test
    fun cropKeepsTheFramedQuarter() {
        val file = album().first()
        val item = ImageItem().apply { path = file.path }
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java,
            Intent(app, ImageCropActivity::class.java).putExtra("extra_edit_image_item", item as Parcelable)).setup().get()
        val view = crop.findViewById<View>(R.id.cv_crop_image)
        // The image is fitted inside the view. The smaller of the two ratios keeps all 60x40
        // pixels visible, for example 10 for a 600x400 view.
        val scale = minOf(view.width / 60f, view.height / 40f)
        // Right and bottom edges of the centred image; with scale 10 in a 600x400 view, these are
        // 600 and 400.
        val (right, bottom) = (view.width + 60 * scale) / 2 to (view.height + 40 * scale) / 2
        // Presses on the bottom-right corner and drags it inward by half the image's width and
        // height, to 300,200 in that example, so the frame covers the top-left quarter.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.5f).forEach { (action, part) ->
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, right - 60 * scale * part, bottom - 40 * scale * part, 0))
        }
        crop.findViewById<View>(R.id.btn_crop_done).performClick()
        val cropped = shadowOf(crop).resultIntent.getParcelableExtra<ImageItem>("extra_edit_image_item")!!
        // Half of 60 by half of 40, in both the reported size and the saved file's pixels.
        assertEquals(listOf(30, 20), listOf(cropped.width, cropped.height))
        assertEquals(listOf(30, 20), BitmapFactory.decodeFile(cropped.path).let { listOf(it.width, it.height) })
    }
}
