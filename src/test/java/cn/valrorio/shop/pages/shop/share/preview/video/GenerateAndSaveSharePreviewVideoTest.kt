/*
 * Calls generateAndSaveSharePreviewVideo directly with a JSON payload and checks what reaches the
 * shadow MediaStore. Its input media are made by running the ffmpeg command-line tool, which has
 * to be on the machine's PATH, and each run asserts an exit code of 0. One case supplies a cover,
 * a car image, a tone and beat points, and expects a single MP4 insert. The other has no images
 * and expects false with no insert at all.
 */
package cn.valrorio.shop.pages.shop.share.preview.video

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GenerateAndSaveSharePreviewVideoTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The last argument names the output file inside cacheDir, and all the earlier ones are passed
     * through. With -y, a file left by an earlier run is overwritten. The merged stdout and stderr
     * are read to the end before waitFor, so a full pipe cannot stall the process.
     */
    private fun ffmpeg(vararg args: String): File {
        val out = File(app.cacheDir, args.last())
        val made = ProcessBuilder(listOf("ffmpeg", "-y") + args.dropLast(1) + out.absolutePath)
            .redirectErrorStream(true).start().also { it.inputStream.readBytes() }.waitFor()
        assertEquals(0, made)
        return out
    }

    // The share-car page's payload (template image, car images, music and beat points) becomes an MP4 in the album.
    @Test
    fun theSelectedTemplateAndCarImagesAreSavedAsAVideo() = runBlocking {
        // Writes one frame of a 160x120 solid colour as a JPEG; the same call with blue makes the
        // car image.
        val cover = ffmpeg("-f", "lavfi", "-i", "color=red:size=160x120", "-frames:v", "1", "cover.jpg")
        val carImage = ffmpeg("-f", "lavfi", "-i", "color=blue:size=160x120", "-frames:v", "1", "car.jpg")
        // A two-second 440 Hz sine wave written as WAV, used as the payload's audioUrl.
        val music = ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "music.wav")
        val album = ByteArrayOutputStream()
        // The resolver numbers its first insert 1.
        shadowOf(app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), album
        )
        // selectedVideoIndex 1 picks the second item, the one whose imageUrl is the cover file.
        // audioPoints carries the two beat values, 600 and 400.
        val payload = JSONObject()
            .put("videoItems", JSONArray().put(JSONObject().put("id", 1).put("imageUrl", "")).put(JSONObject().put("id", 2).put("imageUrl", cover.absolutePath)))
            .put("selectedVideoIndex", 1)
            .put("renderData", JSONObject().put("imgList", JSONArray().put(carImage.absolutePath)))
            .put("audioUrl", music.absolutePath)
            .put("audioPoints", JSONArray(listOf(600, 400)))

        assertTrue(generateAndSaveSharePreviewVideo(app, payload))

        val saved = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("video/mp4", saved.getAsString(MediaStore.Video.Media.MIME_TYPE))
        // An MP4 file opens with a box whose type field, bytes 4 to 7, reads ftyp, so this checks
        // that the album bytes form an MP4 container.
        assertEquals("ftyp", String(album.toByteArray(), 4, 4))
    }

    // With no image to show, nothing is made and nothing reaches the album.
    @Test
    fun aPayloadWithoutImagesSavesNothing() = runBlocking {
        // No videoItems, and renderData has no imgList, so no image is available from either
        // source.
        val payload = JSONObject().put("videoItems", JSONArray()).put("renderData", JSONObject())

        assertFalse(generateAndSaveSharePreviewVideo(app, payload))
        // Confirms the false result came before any album row was inserted.
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
    }
}
