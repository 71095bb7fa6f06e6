/*
 * Connects JS calls from a uni-app plugin to a short-video platform's open SDK: authorization,
 * sharing media for publishing or to contacts, and opening the record page. initWithKey must run
 * first. It creates the single SDK API object and stores the client key and application context
 * that every later request and file-URI conversion reads. Until then, request methods do nothing
 * and capability checks return false. Each request method stores its JS callback in one of four
 * slots, builds an SDK request from JSON options, and passes it to the SDK. When a result intent
 * is routed through handleIntent, the matching on...Callback method turns the SDK response into a
 * JSONObject and invokes the stored callback.
 */
package com.valvotia.douyin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.authorize.model.VerifyObject;
import com.bytedance.sdk.open.aweme.base.AnchorObject;
import com.bytedance.sdk.open.aweme.base.ImageAlbumObject;
import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.JoinGroupObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.base.MixObject;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.base.StickersObject;
import com.bytedance.sdk.open.aweme.base.TitleObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.base.openentity.CustomSticker;
import com.bytedance.sdk.open.aweme.base.openentity.HashtagSticker;
import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker;
import com.bytedance.sdk.open.aweme.base.openentity.MentionSticker;
import com.bytedance.sdk.open.aweme.base.openentity.MentionTitleMarker;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.ShareToContact;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;
import com.bytedance.sdk.open.douyin.model.OpenRecord;
import com.valvotia.douyin.douyinapi.DouyinFileProvider;
import com.valvotia.douyin.util.ConvertUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;

/**
 * Holds all plugin state in one process-wide object, so a response delivered later through
 * handleIntent reaches the callback stored by the request that started it.
 */
public class DouYinManager {
    /**
     * Created lazily by getInstance and never reset, so state set by initWithKey lasts for the
     * life of the process.
     */
    private static DouYinManager instance = null;

    /**
     * Null until initWithKey runs. Every request path checks it, either directly or in the private
     * share helpers, so calls made before init send nothing and no callback is ever invoked.
     */
    private DouYinOpenApi mOpenApi = null;
    /**
     * Copied into each outgoing request after the JSON options are applied, so JS options cannot
     * replace it.
     */
    private String mClientKey = null;
    /**
     * The application context is kept rather than the activity passed to initWithKey. It is used
     * only to turn local paths into URIs the SDK can read.
     */
    private Context mContext = null;
    /**
     * There is one slot per request kind, and each new request of that kind overwrites it. If two
     * shares overlap, only the later caller's callback receives a result. Slots are not cleared
     * after invoking, so a repeated response invokes the same callback again.
     */
    private UniJSCallback mAuthCallback = null;
    private UniJSCallback mShareCallback = null;
    private UniJSCallback mContactsCallback = null;
    private UniJSCallback mRecordCallback = null;

    private DouYinManager(){
    }

    /**
     * Checks null once without the lock for speed, then again inside the class lock, so two
     * threads racing on first use cannot both create an instance.
     */
    public static DouYinManager getInstance(){
        if (instance == null) {
            synchronized (DouYinManager.class) {
                if (instance == null) {
                    instance = new DouYinManager();
                }
            }
        }
        return instance;
    }

    /**
     * Passes a returned intent to the SDK, which parses it and calls the handler's methods. That
     * handler is expected to forward responses to the on...Callback methods below. Intents
     * arriving before init are ignored.
     */
    public void handleIntent(Intent intent, IApiEventHandler handler) {
        if (mOpenApi != null){
            mOpenApi.handleIntent(intent, handler);
        }
    }

    /**
     * 初始化接口
     * @param activity
     * @param clientKey
     */
    public void initWithKey(Activity activity, String clientKey) {
        // The global config must be set before create, because the API object built at the next
        // step depends on this client key.
        DouYinOpenConfig config = new DouYinOpenConfig(clientKey);
        DouYinOpenApiFactory.init(config);

        this.mClientKey = clientKey;
        // Replaces any earlier API object, so calling initWithKey again with a new key switches
        // all later requests to that key.
        mOpenApi = DouYinOpenApiFactory.create(activity);

        // Takes the application context from the activity so the singleton keeps no reference to
        // the activity itself.
        mContext = activity.getApplicationContext();
    }

    /**
     * 授权登录
     * @param requestObject
     * @param callback
     */
    public void authorize(JSONObject requestObject, UniJSCallback callback){
        // The callback is stored only when the SDK is ready. Before init, the caller's callback is
        // dropped and never invoked.
        if (mOpenApi != null){
            mAuthCallback = callback;
            Authorization.Request request = new Authorization.Request();
            if (requestObject != null){
                // scope and state are always read. When a key is missing, fastjson's getString
                // returns null, which is then passed to the SDK as is.
                request.scope = requestObject.getString("scope");
                request.state = requestObject.getString("state");

                // Each optional field is assigned only when its key is present, so absent keys
                // keep the request's own defaults instead of being overwritten with null.
                if (requestObject.containsKey("redirectUri")){
                    request.redirectUri = requestObject.getString("redirectUri");
                }
                if (requestObject.containsKey("optionalScope0")){
                    request.optionalScope0 = requestObject.getString("optionalScope0");
                }
                if (requestObject.containsKey("optionalScope1")){
                    request.optionalScope1 = requestObject.getString("optionalScope1");
                }
                if (requestObject.containsKey("verifyObject")){
                    JSONObject verifyObject = requestObject.getJSONObject("verifyObject");
                    // verifyObject is built only when the key maps to a JSON object. It takes
                    // three string fields: verifyScope, verifyTic and verifyOpenId.
                    if (verifyObject != null){
                        request.verifyObject = new VerifyObject(verifyObject.getString("verifyScope"), verifyObject.getString("verifyTic"), verifyObject.getString("verifyOpenId"));
                    }
                }
                if (requestObject.containsKey("authTicket")){
                    request.authTicket = requestObject.getString("authTicket");
                }
                if (requestObject.containsKey("maskPhoneNumber")){
                    request.maskPhoneNumber = requestObject.getString("maskPhoneNumber");
                }
                if (requestObject.containsKey("commentId")){
                    request.commentId = requestObject.getString("commentId");
                }
                if (requestObject.containsKey("extras")){
                    // ConvertUtil converts the nested JSON object into an Android Bundle, the form
                    // the SDK request carries extras in.
                    request.extras = ConvertUtil.convertToBundle(requestObject.getJSONObject("extras"));
                }
            }

            // Assigned after the JSON options so they always win over anything the caller
            // supplies.
            request.clientKey = mClientKey;
            // Fully qualified class name of the local entry activity, given to the SDK as the
            // component that receives the result.
            request.callerLocalEntry = "com.valvotia.douyin.douyinapi.DouYinEntryActivity";

            mOpenApi.authorize(request);
        }
    }

    /**
     * 多文件分享
     * @param requestObject
     * @param callback
     */
    public void share(JSONObject requestObject, UniJSCallback callback){
        // The callback is stored before the SDK check in the private share helper. Calling before
        // init therefore replaces the previous share callback even though nothing is sent.
        mShareCallback = callback;
        Share.Request request = new Share.Request();

        // Media keys are tried in a fixed order: imagePaths, then videoPaths, then paths. An empty
        // array counts as absent. For example, {"imagePaths":[], "videoPaths":["a.mp4"]} becomes a
        // video share. If no key yields paths, mMediaContent stays null and the request is still
        // sent.
        ArrayList<String> imagePaths = getArrayLists("imagePaths", requestObject);
        if (imagePaths != null){
            // The mere presence of imageAlbum switches to an album object, even when its value is
            // false. The boolean is then passed to the album itself.
            if (requestObject.containsKey("imageAlbum")){
                boolean imageAlbum = requestObject.getBooleanValue("imageAlbum");
                request.mMediaContent = createImageAlbumMediaContent(imagePaths, imageAlbum);
            }else{
                request.mMediaContent = createImagesMediaContent(imagePaths);
            }
        }else {
            ArrayList<String> videoPaths = getArrayLists("videoPaths", requestObject);
            if (videoPaths != null){
                request.mMediaContent = createVideosMediaContent(videoPaths);
            }else{
                ArrayList<String> paths = getArrayLists("paths", requestObject);
                if (paths != null){
                    // paths is the mixed list of images and videos, used only when neither of the
                    // typed lists is present.
                    request.mMediaContent = createMixMediaContent(paths);
                }
            }
        }

        share(request, requestObject);
    }

    /**
     * 单图片分享
     * @param imagePath
     * @param requestObject
     * @param callback
     */
    public void shareImage(String imagePath, JSONObject requestObject, UniJSCallback callback){
        mShareCallback = callback;
        Share.Request request = new Share.Request();

        // Wraps the single path in a one-element list, so a null path becomes one URI conversion
        // of null rather than an empty list.
        request.mMediaContent = createImageMediaContent(imagePath);

        share(request, requestObject);
    }

    /**
     * 多图片分享
     * @param imagePaths
     * @param requestObject
     * @param callback
     */
    public void shareImages(ArrayList<String> imagePaths, JSONObject requestObject, UniJSCallback callback){
        mShareCallback = callback;
        Share.Request request = new Share.Request();

        // The list is passed through getFileUriList, so a null or empty list gives an image object
        // with no paths rather than an error.
        request.mMediaContent = createImagesMediaContent(imagePaths);

        share(request, requestObject);
    }

    /**
     * 单视频分享
     * @param videoPath
     * @param requestObject
     * @param callback
     */
    public void shareVideo(String videoPath, JSONObject requestObject, UniJSCallback callback){
        mShareCallback = callback;
        Share.Request request = new Share.Request();

        request.mMediaContent = createVideoMediaContent(videoPath);

        share(request, requestObject);
    }

    /**
     * 多视频分享
     * @param videoPaths
     * @param requestObject
     * @param callback
     */
    public void shareVideos(ArrayList<String> videoPaths, JSONObject requestObject, UniJSCallback callback){
        mShareCallback = callback;
        Share.Request request = new Share.Request();

        // Same flow as shareImages, but with video objects. All share entry points meet in the
        // private share(Share.Request, JSONObject).
        request.mMediaContent = createVideosMediaContent(videoPaths);

        share(request, requestObject);
    }

    /**
     * 好友推荐
     * @param requestObject
     * @param callback
     */
    public void shareToContacts(JSONObject requestObject, UniJSCallback callback){
        // Unlike share, this requires a non-null requestObject. Without one, the callback is not
        // stored and nothing is sent.
        if (mOpenApi != null && requestObject != null){
            mContactsCallback = callback;
            ShareToContact.Request request = new ShareToContact.Request();

            // Images are preferred over videos, and empty arrays count as absent. Mixed paths are
            // not read here.
            ArrayList<String> imagePaths = getArrayLists("imagePaths", requestObject);
            if (imagePaths != null){
                request.mMediaContent = createImagesMediaContent(imagePaths);
            }else {
                ArrayList<String> videoPaths = getArrayLists("videoPaths", requestObject);
                if (videoPaths != null){
                    request.mMediaContent = createVideosMediaContent(videoPaths);
                }
            }

            // fastjson maps htmlObject fields onto ContactHtmlObject by name. Both media and an
            // HTML object can end up on the same request.
            if (requestObject.containsKey("htmlObject")){
                request.htmlObject = JSON.toJavaObject(requestObject.getJSONObject("htmlObject"), ContactHtmlObject.class);
            }

            // Passes the same requestObject again, so state, extras and joinGroupObject are read
            // from it in the private helper.
            shareToContacts(request, requestObject);
        }
    }

    /**
     * 单图片好友推荐
     * @param imagePath
     * @param requestObject
     * @param callback
     */
    public void shareImageToContacts(String imagePath, JSONObject requestObject, UniJSCallback callback){
        mContactsCallback = callback;
        ShareToContact.Request request = new ShareToContact.Request();

        // Carries only this single image. requestObject supplies just state, extras and
        // joinGroupObject.
        request.mMediaContent = createImageMediaContent(imagePath);

        shareToContacts(request, requestObject);
    }

    /**
     * 好友推荐网址
     * @param htmlObject
     * @param requestObject
     * @param callback
     */
    public void shareHtmlToContacts(JSONObject htmlObject, JSONObject requestObject, UniJSCallback callback){
        mContactsCallback = callback;
        ShareToContact.Request request = new ShareToContact.Request();

        // Sends an HTML card with no media. A null htmlObject makes the request's htmlObject null.
        request.htmlObject = JSON.toJavaObject(htmlObject, ContactHtmlObject.class);

        shareToContacts(request, requestObject);
    }

    /**
     * 跳转
     * @param requestObject
     * @param callback
     */
    public void openRecordPage(JSONObject requestObject, UniJSCallback callback) {
        if (mOpenApi != null){
            // As in authorize, the callback is stored only once the SDK exists. Before init, it is
            // silently dropped.
            mRecordCallback = callback;
            OpenRecord.Request request = new OpenRecord.Request();

            if (requestObject != null) {
                request.mState = requestObject.getString("state");
                if (requestObject.containsKey("targetSceneType")){
                    // getIntValue turns a missing or null value into 0. The containsKey guard
                    // keeps the request default unless the key is actually present.
                    request.mTargetSceneType = requestObject.getIntValue("targetSceneType");
                }
                if (requestObject.containsKey("microAppInfo")){
                    JSONObject microApp = requestObject.getJSONObject("microAppInfo");
                    if (microApp != null){
                        request.mMicroAppInfo = JSON.toJavaObject(microApp, MicroAppInfo.class);
                    }
                }

                // Hashtags are replaced only when the array is non-empty. An empty array leaves
                // the request's default list.
                ArrayList<String> hashtags = getArrayLists("hashtags", requestObject);
                if (hashtags != null){
                    request.mHashTagList = hashtags;
                }
                if (requestObject.containsKey("extras")){
                    request.extras = ConvertUtil.convertToBundle(requestObject.getJSONObject("extras"));
                }
            }

            // Client key and entry activity are set last, matching authorize and share, so JS
            // options cannot override them.
            request.mClientKey = mClientKey;
            request.callerLocalEntry = "com.valvotia.douyin.douyinapi.DouYinEntryActivity";

            mOpenApi.openRecordPage(request);
        }
    }

    /**
     * 判断是否安装了对应 App
     * @return 是否
     */
    public boolean isAppInstalled() {
        // Capability checks delegate to the SDK and report false before init, so callers cannot
        // tell "not initialized" apart from "not supported".
        if (mOpenApi != null) {
            return mOpenApi.isAppInstalled();
        }
        return false;
    }

    public boolean isAppSupportAuthorization() {
        if (mOpenApi != null) {
            return mOpenApi.isAppSupportAuthorization();
        }
        return false;
    }

    public boolean isAppSupportShare() {
        if (mOpenApi != null) {
            return mOpenApi.isAppSupportShare();
        }
        return false;
    }

    /**
     * 是否支持混合
     */
    public boolean isAppSupportMixShare(){
        if (mOpenApi != null) {
            return mOpenApi.isAppSupportMixShare();
        }
        return false;
    }

    public boolean isAppSupportShareToContacts(){
        if (mOpenApi != null) {
            return mOpenApi.isAppSupportShareToContacts();
        }
        return false;
    }

    /**
     * 是否支持跳转
     */
    public boolean isSupportOpenRecordPage(){
        if (mOpenApi != null) {
            return mOpenApi.isSupportOpenRecordPage();
        }
        return false;
    }

    /**
     * 是否支持发布作品
     */
    public boolean isAppSupportShareToPublish(){
        if (mOpenApi != null) {
            return mOpenApi.isAppSupportShareToPublish();
        }
        return false;
    }

    /**
     * 授权返回
     * @param response
     */
    public void onAuthCallback(Authorization.Response response){
        // Invoked only if an authorize call stored a callback and the SDK produced a response.
        // Otherwise the response is dropped.
        if (mAuthCallback != null && response != null){
            JSONObject responseInfo = new JSONObject();
            responseInfo.put("errorCode", response.errorCode);
            responseInfo.put("errorMsg",response.errorMsg);
            responseInfo.put("authCode",response.authCode);
            responseInfo.put("state",response.state);
            // grantedPermissions is put in as is and serialized by fastjson. The extras Bundle
            // goes back through ConvertUtil into JSON.
            responseInfo.put("grantedPermissions",response.grantedPermissions);
            responseInfo.put("extras",ConvertUtil.convertBundle(response.extras));
            mAuthCallback.invoke(responseInfo);
        }
    }

    /**
     * 分享返回
     * @param response
     */
    public void onShareCallback(Share.Response response){
        if (mShareCallback != null && response != null){
            JSONObject responseInfo = new JSONObject();
            responseInfo.put("errorCode", response.errorCode);
            responseInfo.put("errorMsg",response.errorMsg);
            responseInfo.put("state",response.state);
            // Share responses are the only ones that report subErrorCode in addition to the shared
            // errorCode, errorMsg, state and extras keys.
            responseInfo.put("subErrorCode", response.subErrorCode);
            responseInfo.put("extras",ConvertUtil.convertBundle(response.extras));
            mShareCallback.invoke(responseInfo);
        }
    }

    /**
     * 好友推荐返回
     * @param response
     */
    public void onContactCallback(ShareToContact.Response response){
        if (mContactsCallback != null && response != null){
            JSONObject responseInfo = new JSONObject();
            responseInfo.put("errorCode", response.errorCode);
            responseInfo.put("errorMsg",response.errorMsg);
            // The contact response keeps state in mState, but it is exposed to JS under the same
            // "state" key as the other responses.
            responseInfo.put("state",response.mState);
            responseInfo.put("extras",ConvertUtil.convertBundle(response.extras));
            mContactsCallback.invoke(responseInfo);
        }
    }

    /**
     * 跳转返回
     * @param response
     */
    public void onRecordCallback(OpenRecord.Response response){
        if (mRecordCallback != null && response != null){
            JSONObject responseInfo = new JSONObject();
            responseInfo.put("errorCode", response.errorCode);
            responseInfo.put("errorMsg",response.errorMsg);
            // The JSON keys match the other responses, so JS code can read errorCode and state the
            // same way for every request kind.
            responseInfo.put("state",response.state);
            responseInfo.put("extras",ConvertUtil.convertBundle(response.extras));
            mRecordCallback.invoke(responseInfo);
        }
    }

    /**
     * Returns null, not an empty list, when requestObject is null, the key is missing, or the
     * array is empty. Callers use that null to fall through to the next option. Elements are read
     * with getString, so [1,"b"] becomes ["1","b"].
     */
    private ArrayList<String> getArrayLists(String name, JSONObject requestObject){
        if (requestObject != null && requestObject.containsKey(name)){
            JSONArray jsonArray = requestObject.getJSONArray(name);
            if (jsonArray != null && jsonArray.size() > 0){
                ArrayList<String> arrayList = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    arrayList.add(jsonArray.getString(i));
                }
                return arrayList;
            }
        }
        return null;
    }

    /**
     * Wraps the converted paths in an album object and records whether they form an album, as
     * chosen by the imageAlbum option.
     */
    private MediaContent createImageAlbumMediaContent(ArrayList<String> imagePaths, boolean isImageAlbum) {
        ImageAlbumObject imageAlbumObject = new ImageAlbumObject();
        imageAlbumObject.mImagePaths = getFileUriList(imagePaths);
        imageAlbumObject.setImageAlbum(isImageAlbum);

        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = imageAlbumObject;

        return mediaContent;
    }

    private MediaContent createImageMediaContent(String imagePath) {
        ArrayList<String> imagePaths = new ArrayList<>();
        imagePaths.add(imagePath);

        ImageObject imageObject = new ImageObject();
        // Each creator follows the same pattern: convert local paths to provider URIs, attach them
        // to a typed media object, and wrap that object in a MediaContent.
        imageObject.mImagePaths = getFileUriList(imagePaths);

        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = imageObject;

        return mediaContent;
    }

    private MediaContent createImagesMediaContent(ArrayList<String> imagePaths) {
        ImageObject imageObject = new ImageObject();
        imageObject.mImagePaths = getFileUriList(imagePaths);

        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = imageObject;

        return mediaContent;
    }

    private MediaContent createVideoMediaContent(String videoPath) {
        ArrayList<String> videoPaths = new ArrayList<>();
        videoPaths.add(videoPath);

        VideoObject videoObject = new VideoObject();
        // The single path goes through the same list conversion as multi-video shares, so one file
        // and many files are handled alike.
        videoObject.mVideoPaths = getFileUriList(videoPaths);

        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = videoObject;

        return mediaContent;
    }

    private MediaContent createVideosMediaContent(ArrayList<String> videoPaths) {
        VideoObject videoObject = new VideoObject();
        videoObject.mVideoPaths = getFileUriList(videoPaths);

        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = videoObject;

        return mediaContent;
    }

    private MediaContent createMixMediaContent(ArrayList<String> mediaPaths) {
        MixObject mixObject = new MixObject();
        // The mixed list keeps the caller's order and is converted element by element like the
        // typed lists.
        mixObject.mMediaPaths = getFileUriList(mediaPaths);

        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = mixObject;

        return mediaContent;
    }

    private void share(Share.Request request, JSONObject requestObject){
        // This is the common path for every share entry point. It sends nothing before init or
        // when given a null request.
        if (mOpenApi != null && request != null){
            if (requestObject != null) {
                // state is always read once options exist, so a missing key sets mState to null.
                request.mState = requestObject.getString("state");
                if (requestObject.containsKey("microAppInfo")){
                    JSONObject microApp = requestObject.getJSONObject("microAppInfo");
                    if (microApp != null){
                        request.mMicroAppInfo = JSON.toJavaObject(microApp, MicroAppInfo.class);
                    }
                }
                if (requestObject.containsKey("anchorInfo")){
                    JSONObject anchor = requestObject.getJSONObject("anchorInfo");
                    if (anchor != null){
                        request.mAnchorInfo = JSON.toJavaObject(anchor, AnchorObject.class);
                    }
                }

                ArrayList<String> hashtags = getArrayLists("hashtags", requestObject);
                if (hashtags != null){
                    request.mHashTagList = hashtags;
                }
                if (requestObject.containsKey("extras")){
                    request.extras = ConvertUtil.convertToBundle(requestObject.getJSONObject("extras"));
                }
                // shareToPublish is applied only when the installed app reports support. Otherwise
                // the option is silently ignored and the share goes ahead without it.
                if (requestObject.containsKey("shareToPublish") && mOpenApi.isAppSupportShareToPublish()){
                    request.shareToPublish = requestObject.getBooleanValue("shareToPublish");
                }
                if (requestObject.containsKey("newShare")) {
                    request.newShare = requestObject.getBooleanValue("newShare");
                }
                if (requestObject.containsKey("shareParam")) {
                    // Nested stickers and title options are built by convertToShareParam, which
                    // returns an empty ShareParam for a null object.
                    request.shareParam = convertToShareParam(requestObject.getJSONObject("shareParam"));
                }
                if (requestObject.containsKey("shareToType")) {
                    request.shareToType = requestObject.getIntValue("shareToType");
                }
            }

            request.mClientKey = mClientKey;
            request.callerLocalEntry = "com.valvotia.douyin.douyinapi.DouYinEntryActivity";

            mOpenApi.share(request);
        }
    }

    private void shareToContacts(ShareToContact.Request request, JSONObject requestObject){
        // The contact request is sent only if the app supports contact sharing. When it doesn't,
        // no request goes out and the stored contacts callback is never invoked.
        if (mOpenApi != null && request != null){
            if (requestObject != null) {
                request.mState = requestObject.getString("state");
                if (requestObject.containsKey("extras")){
                    request.extras = ConvertUtil.convertToBundle(requestObject.getJSONObject("extras"));
                }
                if (requestObject.containsKey("joinGroupObject")){
                    JSONObject joinGroupObject = requestObject.getJSONObject("joinGroupObject");
                    if (joinGroupObject != null){
                        request.mJoinGroupObject = JSON.toJavaObject(joinGroupObject, JoinGroupObject.class);
                    }
                }
            }

            request.mClientKey = mClientKey;
            request.callerLocalEntry = "com.valvotia.douyin.douyinapi.DouYinEntryActivity";

            if (mOpenApi.isAppSupportShareToContacts()) {
                mOpenApi.shareToContacts(request);
            }
        }
    }

    private String getFilePath(String uri){
        // Resolves one local path to a provider URI using the stored application context.
        return DouyinFileProvider.getFileUri(mContext, uri);
    }

    /**
     * Always returns a list, never null. A null or empty input gives an empty list, and each path
     * is resolved in order through DouyinFileProvider with the application context. That context
     * is null before initWithKey.
     */
    private ArrayList<String> getFileUriList(ArrayList<String> paths){
        ArrayList<String> uriList = new ArrayList<>();
        if (paths != null && paths.size() > 0){
            for (String path : paths) {
                uriList.add(DouyinFileProvider.getFileUri(mContext, path));
            }
        }
        return uriList;
    }

    /**
     * Each nested part is set only when its key is present. Missing parts leave ShareParam's own
     * defaults in place.
     */
    private ShareParam convertToShareParam(JSONObject jsonObject){
        ShareParam shareParam = new ShareParam();
        if (jsonObject != null){
            if (jsonObject.containsKey("stickersObject")){
                JSONObject stickers = jsonObject.getJSONObject("stickersObject");
                shareParam.stickersObject = convertToStickersObject(stickers);
            }
            if (jsonObject.containsKey("titleObject")){
                JSONObject stickers = jsonObject.getJSONObject("titleObject");
                shareParam.titleObject = convertToTitleObject(stickers);
            }
            if (jsonObject.containsKey("shareDailyH5Path")){
                shareParam.shareDailyH5Path = jsonObject.getString("shareDailyH5Path");
            }
        }
        return shareParam;
    }

    /**
     * Stickers are added in kind order: all hashtag stickers, then mention stickers, then custom
     * stickers, each array in its own order. fastjson maps each element onto the sticker class by
     * field name.
     */
    private StickersObject convertToStickersObject(JSONObject jsonObject){
        StickersObject stickersObject = new StickersObject();
        if (jsonObject != null){
            if (jsonObject.containsKey("hashtagStickers")) {
                JSONArray stickers = jsonObject.getJSONArray("hashtagStickers");
                if (stickers != null) {
                    for (int i = 0; i < stickers.size(); i++) {
                        JSONObject sticker = stickers.getJSONObject(i);
                        HashtagSticker hashtagSticker = JSON.toJavaObject(sticker, HashtagSticker.class);
                        stickersObject.addSticker(hashtagSticker);
                    }

                }
            }
            if (jsonObject.containsKey("mentionStickers")) {
                JSONArray stickers = jsonObject.getJSONArray("mentionStickers");
                if (stickers != null) {
                    for (int i = 0; i < stickers.size(); i++) {
                        JSONObject sticker = stickers.getJSONObject(i);
                        MentionSticker mentionSticker = JSON.toJavaObject(sticker, MentionSticker.class);
                        stickersObject.addSticker(mentionSticker);
                    }

                }
            }
            if (jsonObject.containsKey("customStickers")) {
                JSONArray stickers = jsonObject.getJSONArray("customStickers");
                if (stickers != null) {
                    for (int i = 0; i < stickers.size(); i++) {
                        JSONObject sticker = stickers.getJSONObject(i);
                        CustomSticker customSticker = JSON.toJavaObject(sticker, CustomSticker.class);
                        stickersObject.addSticker(customSticker);
                    }

                }
            }
        }
        return stickersObject;
    }

    /**
     * The title is copied as given. Hashtag markers are added before mention markers, and fastjson
     * maps each marker's fields by name onto its marker class.
     */
    private TitleObject convertToTitleObject(JSONObject jsonObject){
        TitleObject titleObject = new TitleObject();
        if (jsonObject != null){
            if (jsonObject.containsKey("title")){
                titleObject.title = jsonObject.getString("title");
            }
            if (jsonObject.containsKey("hashtagTitleMarkers")) {
                JSONArray markers = jsonObject.getJSONArray("hashtagTitleMarkers");
                if (markers != null) {
                    for (int i = 0; i < markers.size(); i++) {
                        JSONObject marker = markers.getJSONObject(i);
                        HashtagTitleMarker titleMarker = JSON.toJavaObject(marker, HashtagTitleMarker.class);
                        titleObject.addMarker(titleMarker);
                    }

                }
            }
            if (jsonObject.containsKey("mentionTitleMarkers")) {
                JSONArray markers = jsonObject.getJSONArray("mentionTitleMarkers");
                if (markers != null) {
                    for (int i = 0; i < markers.size(); i++) {
                        JSONObject marker = markers.getJSONObject(i);
                        MentionTitleMarker titleMarker = JSON.toJavaObject(marker, MentionTitleMarker.class);
                        titleObject.addMarker(titleMarker);
                    }

                }
            }
        }
        return titleObject;
    }


}
