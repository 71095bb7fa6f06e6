/*
 * Shows a live camera preview in a SurfaceView and exposes JS-callable methods for still capture,
 * video recording, camera switching, flash, zoom, size queries and rotation, using the legacy
 * android.hardware.Camera API. Surface callbacks and most setters lead into initCamera_isUnlock,
 * which releases any open camera, reopens camera mOpenId, and applies the flash mode, JPEG
 * quality, rotation and sizes kept in fields before restarting the preview on mSurfaceHolder.
 * Because settings live in fields and are applied again on every reopen, they carry over camera
 * switches and surface changes. Results reach JS as JSONObjects with filePath and error keys (plus
 * status for video) through invokeAndKeepAlive, so a callback can fire more than once. Camera
 * permission is requested with code 100, and a grant reopens the camera.
 */
package uni.dcloud.io.kj_camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback so that surface creation, change and destruction open and
 * release the camera, and the MediaRecorder listeners so that recorder events end a recording and
 * report it to JS.
 */
public class CameraWXComponent extends WXComponent<LinearLayout> implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener{

    /**
     * Host context from initComponentHostView; it is cast to Activity for permission requests and
     * display rotation, so the host must be an Activity.
     */
    private Context mContext;
    private SurfaceHolder mSurfaceHolder;
    /**
     * The single open camera; null before the first open, after freeCameraResource, or when
     * Camera.open failed. Every reopen replaces it.
     */
    private Camera mCamera = null;
    private MediaRecorder mMediaRecorder = null;
    /**
     * Camera index passed to Camera.open; switchCamera toggles it between 0 and 1 or sets it
     * directly.
     */
    private int mOpenId = 0;
    private String mFlashMode = "off";// flash is off by default
    /**
     * Last zoom index set from JS; only setZoomFactor writes it, and a reopen does not apply it
     * again.
     */
    private int mZoomFactor = 1;
    /**
     * When non-null it is parsed as degrees and used as the preview display orientation in place
     * of the computed value.
     */
    private String mDisplayOrientation = null;
    private JSCallback mJsCallback = null;

    // Video recording state
    private String videoFilePath = null;
    /**
     * Callback of the current recording; startVideoCapture sets it and it is cleared after one
     * "end" report.
     */
    private JSCallback mVideoJsCallback = null;

    // Resolution parameters
    private int picSizeWidth = 0;
    /**
     * The picSize and preSize fields hold sizes requested through android_setCameraParams, where 0
     * means choose from the screen ratio.
     */
    private int picSizeHeight = 0;
    private int preSizeWidth = 0;
    private int preSizeHeight = 0;
    /**
     * The old fields record the picture and preview sizes that setCameraParams last passed to the
     * camera.
     */
    private int oldPicSizeWidth = 0;
    private int oldPicSizeHeight = 0;
    private int oldPreSizeWidth = 0;
    private int oldPreSizeHeight = 0;
    /**
     * Passed to MediaRecorder only when both width and height are non-zero.
     */
    private int videoSizeWidth = 0;
    private int videoSizeHeight = 0;
    // Video encoding bit rate; a higher bit rate gives better quality. 0 keeps the recorder's default
    private int videoEncodingBitRate = 0;
    // JPEG quality 0-100; higher means better quality and larger files
    private int jpegQuality = 100;

    // Camera orientation
    private HashMap initDic = null;
    /**
     * Set by setRotation; when non-null, getRotation parses it as integer degrees and skips its
     * own computation.
     */
    private String initRotation = null;


    public CameraWXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Builds a full-size LinearLayout holding a full-size SurfaceView. The camera is not opened
     * here but in surfaceCreated, once the surface exists. A tap on the preview calls
     * onTakePicture, which only refocuses.
     */
    @Override
    protected LinearLayout initComponentHostView(Context context) {
        mContext = context;

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setBackgroundColor(0xFFFFFF00); // yellow
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        SurfaceView view = new SurfaceView(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // This surface type is needed only on very old Android versions for camera preview; later
        // versions set it on their own.
        view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering this component makes surfaceCreated, surfaceChanged and surfaceDestroyed
        // open and release the camera.
        view.getHolder().addCallback(this);
        view.getHolder().setKeepScreenOn(true);

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is matched in onRequestPermissionsResult, which opens the camera
            // once the user grants access.
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.CAMERA}, 100);
        }

        linearLayout.addView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTakePicture();
            }
        });

        return linearLayout;
    }


    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();
    }

    /**
     * Code 100 is also used for the RECORD_AUDIO request in startVideoCapture, so granting audio
     * reopens the camera as well. Only the first grant result is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCamera();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * @return the current system time as a file name
     */
    private String getFileName() {
        Date date = new Date();
        // Gives 17 digits, year through milliseconds, in the default time zone, so two names made
        // within the same millisecond are equal.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return format.format(date);
    }

    /**
     * Creates missing directories, then writes the bitmap as PNG when the format is "png" and as
     * JPEG otherwise. Returns false on IO errors. The stream is closed even when compress throws.
     */
    private boolean saveBitmap(Bitmap bitmap, String mFilePath, String mFileName, String format, int quality) {
        boolean success = false;
        try {
            File dirs = new File(mFilePath);
            if (!dirs.exists()) {
                // The mkdirs result is not checked; a directory that could not be made shows up as
                // a FileNotFoundException below, and the method returns false.
                dirs.mkdirs();
            }
            File file = new File(mFilePath, mFileName);
            FileOutputStream fOut = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fOut);
            try {
                if ("png".equals(format)) {
                    // PNG is lossless, so compress ignores the quality value for it.
                    success = bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
                } else {
                    success = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                }
                bos.flush();
            } finally {
                bos.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null bitmap makes compress throw a NullPointerException, which is not caught here;
        // callers wrap this call in a catch of Exception.
        return success;
    }

    /**
     * Rotates the picture to match the display orientation
     *
     * @param bitmap
     * @return
     */
    public Bitmap rotaingBitmap(Bitmap bitmap) {
        // With the display at rotation 0 (portrait), a landscape bitmap is turned 270 degrees for
        // the front camera and 90 for any other; at other display rotations a portrait bitmap is
        // turned 90. Example: a 4000x3000 back-camera picture with the display at rotation 0
        // becomes 3000x4000. The size check leaves an already upright picture as it is.
        if (getDisplayRotation((Activity)mContext) == 0) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                Matrix matrix = new Matrix();
                // front camera
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(mOpenId, cameraInfo);
                // Facing value 1 is CameraInfo.CAMERA_FACING_FRONT.
                if (cameraInfo.facing == 1){
                    matrix.postRotate(270);
                } else {
                    matrix.postRotate(90);
                }
                // bm starts as the original, so an OutOfMemoryError in createBitmap returns the
                // picture unrotated.
                Bitmap bm = bitmap;
                try
                {
                    bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } catch(OutOfMemoryError ex) {

                }
                bitmap = bm;
            }
        } else {
            if (bitmap.getWidth() < bitmap.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap bm = bitmap;
                try
                {
                    bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } catch(OutOfMemoryError ex) {

                }
                bitmap = bm;
            }
        }
        return bitmap;
    }

    /**
     * Converts the picture to a Base64 string
     * */
    public String bitmapToBase64(Bitmap bitmap) {

        // Always encodes as JPEG at quality 100, whatever format the caller chose for saving.
        // Base64.DEFAULT inserts line breaks into the output. A null bitmap returns null.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // data afterwards.
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads the rotation angle of a picture from its EXIF data
     */
    @JSMethod
    public float readPictureDegree(JSONObject options) {
        // Returns 0 for a missing or unreadable file, a missing tag, or any orientation other than
        // the three plain rotations, such as mirrored ones.
        int degree = 0;
        try {
            String path = (String) options.get("path");
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return degree;
    }

    /**
     * jsCallback receives the saved file path and jsBase64Callback the Base64 JPEG; passing null
     * for either skips that result. Without camera permission it reports an error, asks for
     * permission and returns, so JS must call again after the grant. Decoding, rotating, encoding
     * and saving run on a new background thread, so both callbacks are invoked from that thread.
     */
    @JSMethod
    public void captureImage(
        final HashMap options,
        final JSCallback jsCallback,
        final JSCallback jsBase64Callback) {

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (jsCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("filePath", "");
                ret.put("error", "\u6ca1\u6709 Manifest.permission.CAMERA \u6743\u9650");
                jsCallback.invokeAndKeepAlive(ret);
            }
            ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.CAMERA}, 100);
            return;
        }

        try {
            // A missing savePath makes new File(null) throw inside saveBitmap; the catch around
            // that call turns it into a save error for jsCallback.
            final String finalSavePath = (String) options.get("savePath");
            String __format = "";
            // A missing "format", or a value that is not a String, falls back to "png".
            try {
                __format = (String) options.get("format");
                if (__format == null) {
                    __format = "png";
                }
            } catch (Exception e) {
                __format  = "png";
            }
            final String newFormat = __format;
            // A missing quality unboxes null and a non-Integer fails the cast; both fall back to
            // 100. Example: 80 gives 80, but 80.0 arriving as a Double gives 100.
            int __quality = 0;
            try {
                __quality = (Integer) options.get("quality");
            } catch (Exception e) {
                __quality  = 100;
            }
            final int newQuality = __quality;
            // A null mCamera throws here and is reported through the outer catch with the
            // exception message. Only the JPEG callback is given; initCamera_isUnlock set the
            // picture format to JPEG.
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    final byte[] ___data = data;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = null;
                            try {
                                // If decoding fails, bitmap stays null: the Base64 result is then
                                // null and reported as an error, and saveBitmap throws, which is
                                // caught and reported as a save error.
                                bitmap = BitmapFactory.decodeByteArray(___data, 0, ___data.length);
                                bitmap = rotaingBitmap(bitmap);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                            if (jsBase64Callback != null) {
                                String base64 = bitmapToBase64(bitmap);
                                if (base64 != null) {
                                    JSONObject ret = new JSONObject();
                                    ret.put("base64", base64);
                                    ret.put("error", "");
                                    jsBase64Callback.invokeAndKeepAlive(ret);
                                } else {
                                    JSONObject ret = new JSONObject();
                                    ret.put("base64", base64);
                                    ret.put("error", "\u83b7\u53d6base64\u9519\u8bef");
                                    jsBase64Callback.invokeAndKeepAlive(ret);
                                }
                            }

                            if (jsCallback != null) {
                                boolean isSaved = false;
                                // The extension is the format string as given; for example "jpg"
                                // writes JPEG data, since every format other than "png" is saved
                                // as JPEG.
                                final String fileName = getFileName()+"."+newFormat;
                                try {
                                    isSaved = saveBitmap(bitmap, finalSavePath, fileName, newFormat, newQuality);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                JSONObject ret = new JSONObject();
                                if (isSaved) {
                                    ret.put("filePath", finalSavePath + "/" + fileName);
                                    ret.put("error", "");
                                } else {
                                    ret.put("filePath", "");
                                    ret.put("error", "\u4fdd\u5b58\u56fe\u7247\u9519\u8bef");
                                }
                                jsCallback.invokeAndKeepAlive(ret);
                            }
                            // Recycled only after both callbacks, because both read the same
                            // bitmap.
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            
                        }
                    }).start();

                    // The preview stops after takePicture, so it is restarted here right after the
                    // worker thread starts, while the picture is still being processed.
                    camera.stopPreview();
                    camera.startPreview();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();

            if (jsCallback != null) {

                JSONObject ret = new JSONObject();
                ret.put("filePath", "");
                ret.put("error", e.getMessage());
                jsCallback.invokeAndKeepAlive(ret);
            }
        }
    }

    /**
     * Stops any running recording first, then reopens the camera and hands it unlocked to a new
     * MediaRecorder writing an MP4. isAddAudio defaults to true; videoEncoder and audioEncoder
     * default to 0, the DEFAULT constant of MediaRecorder. jsCallback is called without a null
     * check, so it must be given.
     */
    @JSMethod
    public void startVideoCapture(final HashMap options, final JSCallback jsCallback){

        // Runs before mVideoJsCallback is replaced, so the previous recording's callback still
        // receives its "end" report.
        stopVideoCapture();

        mVideoJsCallback = jsCallback;

        boolean isAddAudio = true;
        int videoEncoder = 0;
        int audioEncoder = 0;
        if (options.containsKey("isAddAudio")) {
            // These casts sit outside the try block, so a value of another type throws out of the
            // method before any callback.
            isAddAudio = (Boolean) options.get("isAddAudio");
        }
        if (options.containsKey("videoEncoder")) {
            videoEncoder = (Integer) options.get("videoEncoder");
        }
        if (options.containsKey("audioEncoder")) {
            audioEncoder = (Integer) options.get("audioEncoder");
        }

        if (isAddAudio) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                JSONObject ret = new JSONObject();
                ret.put("filePath", "");
                ret.put("error", "\u6ca1\u6709 Manifest.permission.RECORD_AUDIO \u6743\u9650");
                ret.put("status", "");
                jsCallback.invokeAndKeepAlive(ret);
                // Returns without recording; JS must start again once audio permission is granted.
                ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                return;
            }
        }

        try {
            String savePath = (String) options.get("savePath");
            // Example: savePath "/x" gives "/x/<timestamp>.mp4". A null savePath makes new File
            // below throw, which the catch reports.
            videoFilePath = savePath + "/" + this.getFileName() + ".mp4";
            File dirs = new File(savePath);
            if (!dirs.exists()) {
                dirs.mkdirs();
            }

            // Reopens the camera, starts its preview and unlocks it; a failed open leaves mCamera
            // null, and the next call throws into the catch.
            initCamera_isUnlock(true);
            // lock() takes the camera back for this process and unlock() frees it for
            // MediaRecorder, so it ends unlocked whatever the call above did.
            mCamera.lock();
            mCamera.unlock();

            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.reset();
            mMediaRecorder.setCamera(mCamera); // must be set before setVideoSource
            mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (isAddAudio) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            // MediaRecorder needs its sources set before the output format, and encoders and video
            // size after it; changing this order throws IllegalStateException.
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(videoEncoder);
            if (isAddAudio) {
                mMediaRecorder.setAudioEncoder(audioEncoder);
            }

            if (videoSizeWidth != 0 && videoSizeHeight != 0) {
                mMediaRecorder.setVideoSize(videoSizeWidth, videoSizeHeight);
            }
            if (videoEncodingBitRate != 0) {
                mMediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
            }

            // Uses the same angle as still pictures; the hint only marks the MP4 for rotation on
            // playback and does not rotate frames.
            mMediaRecorder.setOrientationHint(getRotation());

            mMediaRecorder.setOutputFile(videoFilePath);
            // With this component as listener, onInfo and onError end the recording and report to
            // mVideoJsCallback.
            mMediaRecorder.setOnInfoListener(this);
            mMediaRecorder.setOnErrorListener(this);

            mMediaRecorder.prepare();
            mMediaRecorder.start();

            JSONObject ret = new JSONObject();
            ret.put("filePath", "");
            ret.put("error", "");
            ret.put("status", "start");
            // The start report has an empty filePath; the path is sent only with the "end" status.
            jsCallback.invokeAndKeepAlive(ret);

        } catch (Exception e) {
            e.printStackTrace();
            // Releases the half-set-up recorder and locks the camera again so this process
            // controls it for preview and pictures.
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            try {
                if (mCamera != null) {
                    mCamera.lock();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            JSONObject ret = new JSONObject();
            ret.put("filePath", "");
            ret.put("error", e.getMessage());
            ret.put("status", "");
            jsCallback.invokeAndKeepAlive(ret);
        }

    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.e("info",""+what);
        mediaRecorderStop();
        videoNoErrorJsCallback();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.e("info",""+what);
        mediaRecorderStop();

        if (mVideoJsCallback != null) {
            JSONObject ret = new JSONObject();
            ret.put("filePath", "");
            ret.put("error", "\u5f55\u50cf\u9519\u8bef");
            ret.put("status", "end");
            mVideoJsCallback.invokeAndKeepAlive(ret);
        }
        mVideoJsCallback = null;
        videoFilePath = null;
    }

    @JSMethod
    public void stopVideoCapture() {
        mediaRecorderStop();
        videoNoErrorJsCallback();
    }

    /**
     * stop() throws when nothing was recorded. The exception is logged, and the recorder is still
     * released and the field cleared.
     */
    private void mediaRecorderStop() {
        try{
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * One-shot report of the recorded path; clearing both fields afterwards keeps the next stop
     * from sending a second "end".
     */
    private void videoNoErrorJsCallback() {
        if (mVideoJsCallback != null) {
            JSONObject ret = new JSONObject();
            ret.put("filePath", videoFilePath);
            ret.put("error", "");
            ret.put("status", "end");
            mVideoJsCallback.invokeAndKeepAlive(ret);
        }
        mVideoJsCallback = null;
        videoFilePath = null;
    }

    /**
     * Opens the camera given by "cameraId"; without it, toggles between the back and front camera
     * @param options
     */
    @JSMethod
    public void switchCamera(final JSONObject options) {
        try {
            if (options.containsKey("cameraId")) {
                // If this conversion throws, the exception is logged and the method goes on to the
                // toggle below.
                mOpenId = options.getIntValue("cameraId");
                initCamera_isUnlock(false);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int cameraId = 1;
        if (mOpenId == 0){
            cameraId = 1;
        } else {
            cameraId = 0;
        }
        mOpenId = cameraId;
        initCamera_isUnlock(false);
    }

    /**
     * Flash mode
     * @param flashMode
     */
    @JSMethod
    public void setFlash(final String flashMode) {
        // A mode other than these four keeps the previous mFlashMode, which is still sent to the
        // camera again.
        if(flashMode.equals("auto")) {
            mFlashMode = "auto";
        } else if(flashMode.equals("on")) {
            mFlashMode = "on";
        } else if(flashMode.equals("off")) {
            mFlashMode = "off";
        } else if(flashMode.equals("torch")) {
            mFlashMode =  "torch";
        }
        // Failures are logged, yet the mode stays stored and every reopen applies it again.
        try {
            Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mFlashMode);
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @JSMethod
    public void setTorch(final String mode) {
        if(mode.equals("auto")) {
            mFlashMode = "auto";
        } else if(mode.equals("on")) {
            mFlashMode = "torch";
        } else if(mode.equals("off")) {
            mFlashMode = "off";
        }
        try {
            Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mFlashMode);
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    public void getMaxZoomFactor(JSCallback jsCallback) {
        int max = 1;
        try {
            // getMaxZoom is the highest zoom index, not a ratio; the value stays 1 when the camera
            // cannot be read.
            max = mCamera.getParameters().getMaxZoom();
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject ret = new JSONObject();
        ret.put("value", max);
        jsCallback.invokeAndKeepAlive(ret);
    }

    @JSMethod
    public void getMinZoomFactor(JSCallback jsCallback) {
        // Reports a fixed 1 without querying the camera.
        int min = 1;

        JSONObject ret = new JSONObject();
        ret.put("value", min);
        jsCallback.invokeAndKeepAlive(ret);
    }

    @JSMethod
    public void getZoomFactor(JSCallback jsCallback) {
        int zoomFactor = 0;
        try {
            // The current zoom index; the value stays 0 when the camera cannot be read.
            zoomFactor = mCamera.getParameters().getZoom();
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject ret = new JSONObject();
        ret.put("value", zoomFactor);
        jsCallback.invokeAndKeepAlive(ret);
    }

    /**
     * Sets the zoom level; the fractional part is dropped
     */
    @JSMethod
    public void setZoomFactor(float zoomFactor) {
        // The value is a zoom index from 0 to getMaxZoom; for example 2.7 becomes index 2. The
        // range is not checked here, and mZoomFactor is updated even when the camera rejects the
        // value.
        int factor = (int)zoomFactor;
        try {
            mZoomFactor = factor;
            Camera.Parameters params = mCamera.getParameters();
            params.setZoom(mZoomFactor);
            mCamera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    public void initCamera() {
        initCamera_isUnlock(false);
    }

    @JSMethod
    public void setRotation(final String rotation) {
        try {
            // A non-numeric string makes getRotation throw on the next configuration; in
            // initCamera_isUnlock that skips the remaining parameter setup.
            initRotation = rotation;
        } catch (Exception e) {
            e.printStackTrace();
        }
        initCamera_isUnlock(false);
    }

    @JSMethod
    public void android_getSupportedPictureSizes(JSCallback jsCallback) {
        // The list goes to the callback as is; with no open camera this throws out of the method.
        List<Camera.Size> list = mCamera.getParameters().getSupportedPictureSizes();
        jsCallback.invokeAndKeepAlive(list);
    }

    @JSMethod
    public void android_getSupportedVideoSizes(JSCallback jsCallback) {
        // getSupportedVideoSizes can return null on devices without separate video sizes, and the
        // callback then receives null.
        List<Camera.Size> list =mCamera.getParameters().getSupportedVideoSizes();
        jsCallback.invokeAndKeepAlive(list);
    }

    @JSMethod
    public void android_getSupportedPreviewSizes(JSCallback jsCallback) {
        List<Camera.Size> list = mCamera.getParameters().getSupportedPreviewSizes();
        jsCallback.invokeAndKeepAlive(list);
    }

    @JSMethod
    public void android_setCameraParams(final HashMap options) {
        try {
            picSizeWidth = (Integer) options.get("picSizeWidth");
        } catch (Exception e2) {}

        try {
            picSizeHeight = (Integer) options.get("picSizeHeight");
        } catch (Exception e2) {}

        try {
            preSizeWidth = (Integer) options.get("preSizeWidth");
        } catch (Exception e2) {}

        try {
            preSizeHeight = (Integer) options.get("preSizeHeight");
        } catch (Exception e2) {}

        try {
            videoSizeWidth = (Integer) options.get("videoSizeWidth");
        } catch (Exception e) {}

        try {
            videoSizeHeight = (Integer) options.get("videoSizeHeight");
        } catch (Exception e) {}

        try {
            videoEncodingBitRate = (Integer) options.get("videoEncodingBitRate");
        } catch (Exception e) {}

        try {
            jpegQuality = (Integer) options.get("jpegQuality");
        } catch (Exception e) {}

        initCamera();
    }


    /**
     * width and height are the display size in pixels, and ratio is height over width, compared
     * with camera sizes given as width over height. Example: a portrait 1080x1920 screen gives
     * 1.7777778, matching a 1920x1080 camera size. A landscape screen gives a ratio below 1, which
     * no size wider than it is tall can match, so a 4:3 size is chosen.
     */
    private void setCameraParams(Camera camera, int width, int height) {

        Parameters parameters = camera.getParameters();
        List<Size> pictureSizeList = parameters.getSupportedPictureSizes();
        float ratio = (float)height / width;
        Size pictureSize = getProperSize(pictureSizeList, ratio);
        // No exact or 4:3 match, so the camera's current picture size is kept.
        if (pictureSize == null) {
            pictureSize = parameters.getPictureSize();
        }

        // Overrides apply per dimension, so a requested width with height 0 pairs the requested
        // width with the automatically chosen height.
        if (picSizeWidth == 0) {
            this.oldPicSizeWidth = pictureSize.width;
        }else {
            this.oldPicSizeWidth = picSizeWidth;
        }

        if (picSizeHeight == 0) {
            this.oldPicSizeHeight = pictureSize.height;
        }else {
            this.oldPicSizeHeight = picSizeHeight;
        }

        // The size is set without checking it against the supported sizes
        parameters.setPictureSize(this.oldPicSizeWidth, this.oldPicSizeHeight);

        // getProperSize may return null for preview sizes as well. It then falls back to the
        // current preview size.
        List<Size> previewSizeList = parameters.getSupportedPreviewSizes();
        Size obj = getProperSize(previewSizeList, ratio);
        if (obj == null) {
            obj = parameters.getPreviewSize();
        }
        if (this.preSizeWidth == 0) {
            this.oldPreSizeWidth = obj.width;
        } else {
            this.oldPreSizeWidth = this.preSizeWidth;
        }

        if (this.preSizeHeight == 0) {
            this.oldPreSizeHeight = obj.height;
        } else {
            this.oldPreSizeHeight = this.preSizeHeight;
        }

        // The size is set without checking it against the supported sizes
        parameters.setPreviewSize(this.oldPreSizeWidth, this.oldPreSizeHeight);

        // Prefers continuous picture focus, then continuous video, else auto.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains("continuous-picture")) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains("continuous-video")) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // If the camera rejects any value, this throws; initCamera_isUnlock catches it, and the
        // parameters set there before this call remain in effect.
        camera.setParameters(parameters);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // The holder is stored before opening, because initCamera_isUnlock starts the preview on
        // it.
        mSurfaceHolder = holder;
        initCamera_isUnlock(false);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
        // Each surface change fully releases and reopens the camera.
        mSurfaceHolder = holder;
        initCamera_isUnlock(false);
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Releases without relocking; mSurfaceHolder keeps the old holder.
        freeCameraResource(false);
    }

    /**
     * Despite its name, takes no picture: it cancels any running autofocus, picks the best
     * supported focus mode and starts one autofocus pass with no callback.
     */
    protected void onTakePicture() {
         mCamera.cancelAutoFocus();
        Parameters parameters = mCamera.getParameters();

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        mCamera.setParameters(parameters);

        mCamera.autoFocus(null);
    }

    // Picks a size with exactly the given ratio, falling back to a 4:3 size
    private Size getProperSize(List<Size> pictureSizeList, float screenRatio){
        Size size = null;
        for (Size s : pictureSizeList) {
            // Exact float comparison; both sides are computed the same way, so for example
            // 1920/1080 on each side compare equal. The first match in the device's list order
            // wins.
            if ((float)s.width / s.height - screenRatio == 0) {
                size = s;
                break;
            }
        }
        if (size == null) {
            for (Size s : pictureSizeList) {
                // Matches sizes such as 1600x1200 or 4000x3000; an empty list or no match returns
                // null.
                if ((float)s.width / s.height == (float)4 / 3) {
                    size = s;
                    break;
                }
            }
        }
        return size;
    }


    /**
     * isUnlock is true only from startVideoCapture, which needs the camera unlocked for
     * MediaRecorder. A failure in the first try skips the rest of the setup, but the preview below
     * is still attempted.
     */
    private void initCamera_isUnlock(final boolean isUnlock){
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.CAMERA}, 100);
            return;
        }
        try {
            if (mCamera != null) {
                freeCameraResource(isUnlock);
            }
            // Camera.open throws if the camera is in use or the id does not exist; mCamera then
            // stays null, since freeCameraResource cleared it.
            mCamera = Camera.open(mOpenId);

            Parameters parameters = mCamera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            // "jpeg-quality" is the parameter key that setJpegQuality also writes.
            parameters.set("jpeg-quality", this.jpegQuality);
            parameters.setFlashMode(mFlashMode);
            // Tells the camera the orientation for JPEG output; some devices rotate the pixels and
            // others only set EXIF data, which rotaingBitmap's size check allows for.
            parameters.setRotation(getRotation());
            mCamera.setParameters(parameters);


            DisplayMetrics dm = new DisplayMetrics();
            dm = mContext.getResources().getDisplayMetrics();

            try {
                // Its own try, so a size failure still lets the display orientation be set.
                setCameraParams(mCamera,dm.widthPixels, dm.heightPixels);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (mDisplayOrientation == null) {
                mCamera.setDisplayOrientation(getCameraDisplayOrientation());
            } else {
                mCamera.setDisplayOrientation(Integer.parseInt(mDisplayOrientation));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs even when opening the camera failed above. mCamera may then be null; any
        // exception here is caught and logged.
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            // Continuous picture mode focuses on its own; any other mode gets one autofocus pass.
            if (!mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                mCamera.autoFocus(null);
            }
            // Unlocked last, so the preview is already running when MediaRecorder takes the
            // camera.
            if (isUnlock) {
                mCamera.unlock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * startVideoCapture's path passes true so a camera that was unlocked for recording is locked
     * again before release.
     */
    private void freeCameraResource(boolean isLock) {
        try {
            if (mCamera != null) {
                // Clears any preview callback before stopping.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                if (isLock) {
                    mCamera.lock();
                }
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotation in degrees applied to captured pictures and recorded video.
     * Uses the value from setRotation when one was given, otherwise derives it
     * from the display rotation and the facing of the current camera.
     */
    public int getRotation() {
        if (initRotation != null) {
            return Integer.parseInt(initRotation);
        }

        try {
            int rotation = 0;
            int displayRotation = getDisplayRotation((Activity)mContext);
            if (displayRotation != -1) {
                // Rounds to the nearest multiple of 90; getDisplayRotation returns only 0, 90, 180
                // or 270, so the value passes through unchanged and the -1 check above never
                // fails.
                rotation = ((displayRotation + 45) / 90 * 90) % 360;
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(mOpenId, cameraInfo);
                if (cameraInfo.facing == 1){
                    int rotationResult = rotation;
                    // Front camera: the angle comes from a fixed table keyed on the display
                    // rotation and ignores the sensor orientation. Display 180 maps to 90 and
                    // display 270 to 180.
                    switch(displayRotation) {
                        case 0:
                            rotationResult = 270;
                            break;
                        case 90:
                            rotationResult = 0;
                            break;
                        case 180:
                            rotationResult = 90;
                            break;
                        case 270:
                            rotationResult = 180;
                            break;
                    }

                    return rotationResult;

                } else {
                    // Back camera example: sensor orientation 90 with display 0 gives 90; with
                    // display 90 it gives 0.
                    return (cameraInfo.orientation - rotation + 360) % 360;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Maps Surface rotation constants to degrees; any other value is treated as 0.
     */
    public int getDisplayRotation(Activity activity) {
        int i = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch(i) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Degrees for setDisplayOrientation. For the front camera the sum is subtracted from 360 to
     * undo the preview's mirroring: orientation 270 at display 0 gives 270, then 90. Back camera:
     * orientation 90 at display 0 gives 90.
     */
    public int getCameraDisplayOrientation() {
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(mOpenId, cameraInfo);
        int rotation = getDisplayRotation((Activity)mContext);

        int result = 0;
        if (cameraInfo.facing == 1){
            result = (cameraInfo.orientation + rotation) % 360;
            result = (360 - result) % 360;
        } else {
            result = (cameraInfo.orientation - rotation + 360) % 360;
        }
        return result;
    }

    /**
     * Usage:
     * let res = await this.$refs.childRef.android_getCameras();
     * Returns { cameras: [{ cameraId, facing, orientation }] } through the callback.
     */
    @JSMethod
    public void android_getCameras(JSCallback jsCallback) {
        int numberOfCameras = android.hardware.Camera.getNumberOfCameras();

        JSONObject ret = new JSONObject();
        JSONArray cameras = new JSONArray();
        // One CameraInfo is reused; its fields are read before the next iteration overwrites them.
        // Any facing other than back is labelled "front", and with no cameras the array is empty.
        CameraInfo info = new CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("cameraId", i);
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                jsonobj.put("facing", "back");
            } else {
                jsonobj.put("facing", "front");
            }
            jsonobj.put("orientation", info.orientation);
            cameras.add(jsonobj);
        }
        ret.put("cameras", cameras);
        if (jsCallback != null) {
            jsCallback.invokeAndKeepAlive(ret);
        }
    }


}
