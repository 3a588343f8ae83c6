/*
 * Bridges a camera device to a Unity scene: static methods called from the engine connect, start
 * live play, take photos and record, and listener callbacks report events by sending messages to
 * one named game object. Live video arrives as encoded frames in onVideo and is queued in
 * rtVideoDatas. RTPlayThread decodes those frames into the images queue, and createTexture uploads
 * one at a time into a GL texture, so it has to run on a thread with a current GL context. Audio
 * chunks go to AudioThread for playback, and while recording both streams also feed the
 * AVIStreamer. init must run before anything else, and createClient makes the AVPlayer that
 * onConnected binds.
 */
package com.privavio.unity.jlvideoplugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared across threads. ICommon supplies the TYPE_VIDEO and TYPE_AUDIO
 * constants used when feeding the recorder.
 */
public class AndroidBridge implements ICommon {

    private final static String TAG = AndroidBridge.class.getSimpleName();

    private static AndroidBridge androidBridge;

    private static AVIStreamer mAVIStreamer;

    /**
     * Method names called on the receiving scene object, so its script must define methods with
     * exactly these names.
     */
    private static String unityConnected = "OnConnected";
    private static String unityOnError = "OnError";
    private static String unityOnReceive = "OnReceive";
    private static String unityOnTakePhotoSuccess = "OnTakePhotoSuccess";
    private static String unityOnTakePhotoFail = "OnTakePhotoFail";
    private static String unityOnRecordStart = "OnRecordStart";
    private static String unityOnRecordCompletion = "OnRecordCompletion";
    private static String unityOnRecordError = "OnRecordError";
    private static String unityOnConnectionBroken = "OnConnectionBroken";

    /**
     * Name of the scene object that receives every message, set once by the first init call.
     */
    private static String unityObject;

    private static CommandHub mCommandHub;
    private static AVPlayer mAVPlayer;

    private static RTPlayThread mRTPlayThread;
    private static AudioThread mAudioThread;
    private static boolean mIsSilence;

    /**
     * Encoded frames waiting to be decoded. onVideo trims the list before each add, so it holds at
     * most bufferSize + 1 entries (3 with the default of 2); the 5 is only an initial capacity.
     */
    private final static List<byte[]> rtVideoDatas = new ArrayList<>(5);

    /**
     * Decoded bitmaps waiting for upload. decode adds only while fewer than 2 are queued, so at
     * most 2 wait.
     */
    private final static List<Bitmap> images = new ArrayList<>(3);
    private final static List<Bitmap> reuseImages = new ArrayList<>(3);

    /**
     * Decode options shared by RTPlayThread, the only code that decodes frames with them.
     */
    private static BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
    /**
     * Size of the current texture; a frame of another size makes createTexture delete the texture
     * and allocate a new one.
     */
    private static int imageHeight, imageWidth;
    /**
     * GL texture name; it is 0 until the first upload, and 0 means no texture exists.
     */
    private static int mTextureID;

    private static boolean mInited = false;
    private static boolean mUpdated;

    private static boolean mIsTakePhoto = false;
    private static String mPhotoSavePath;

    private static boolean mIsRecording = false;
    private static boolean mIsTakePreview;
    private static Bitmap mPreview;

    /**
     * Heartbeat period and timeout, both in seconds; createClient converts them into milliseconds
     * and a count of beats.
     */
    private static int heartTime = 5;
    private static int heartTimeout = 60;

    /**
     * Byte and packet totals counted in onVideo under receiveDataCountLock; the setters take the
     * same lock so a reset is not lost against an increment.
     */
    private static long receiveDataCount;
    private static int packageCount;
    private static final Object receiveDataCountLock = new Object();

    private static String mVideoSavePath;
    private static String mVideoName;
    private static String mVideoFolder;

    private static int bufferSize = 2;
    private static boolean openBuffering = false;
    /**
     * Frames that must be queued before playback starts or resumes when openBuffering is on.
     */
    private static int minBufferFrames;

    private static int interval = 25;

    private static int currentResolutionType;

    /**
     * Play gate shared by onVideo and decode, and only written while holding the rtVideoDatas
     * lock.
     */
    private static boolean canPlay;

    private static long updateTime;

    /**
     * Latest command that CommandThread resends; it is read and replaced under commandLock.
     */
    private static Command command;
    private static int commandInterval = 10;
    private static boolean commandStarted;
    private static final Object commandLock = new Object();

    /**
     * Builds {"name": msgName, "args": [...]} with four-space indentation; for example
     * getJsonString("", "/v.avi") gives an empty name and args ["/v.avi"]. With no params the
     * array is empty, and a JSONException leaves the result as an empty string.
     */
    private static String getJsonString(String msgName, String... param) {
        JSONObject jsonObject = new JSONObject();
        String _json = "";
        try {
            jsonObject.put("name", msgName);

            JSONArray jsonArray = new JSONArray();
            for (String _param : param) {
                jsonArray.put(_param);
            }
            jsonObject.put("args", jsonArray);

            _json = jsonObject.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _json;
    }

    private static CommandHub.OnDeviceListener mDeviceListener = new CommandHub.OnDeviceListener() {

        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected");
            // The data socket is bound on port 2224 only once the command channel is up, and
            // listening starts only if the socket was created.
            boolean _socketCreated = mAVPlayer.createSocket(2224, -1, "", 2);
            if (_socketCreated) {
                try {
                    mAVPlayer.startListening();
                } catch (AVPlayerException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "AVPlayer createSocket failed.");
            }

            // Unity is told of the connection even when the socket or listener failed, which is
            // only logged.
            UnityPlayer.UnitySendMessage(unityObject, unityConnected, "");
        }

        @Override
        public void onError(int errCode) {
            Log.e(TAG, "onError: " + errCode);
            UnityPlayer.UnitySendMessage(unityObject, unityOnError, errCode + "");

            // Code 2 is reported twice: first as OnError and then as OnConnectionBroken.
            if (errCode == 2) {
                UnityPlayer.UnitySendMessage(unityObject, unityOnConnectionBroken, "");
            }
        }

        @Override
        public void onReceive(StateInfo stateInfo) {
            // The command number becomes "name" and the state parameters become "args".
            String _json = getJsonString(stateInfo.getCmdNumber(), stateInfo.getParam());
            UnityPlayer.UnitySendMessage(unityObject, unityOnReceive, _json);
        }
    };

    private static OnRTStreamListener mOnRTStreamListener = new OnRTStreamListener() {

        @Override
        public void onVideo(byte[] bytes, int resolutionType, int flag) {
            synchronized (rtVideoDatas) {
                // Drops the oldest frame once the queue exceeds bufferSize, so a slow decoder
                // shows the newest frames instead of falling behind.
                if (rtVideoDatas.size() > bufferSize) {
                    rtVideoDatas.remove(0);
                }
                rtVideoDatas.add(bytes);

                // With buffering on, play starts only once minBufferFrames frames are queued. A
                // value above bufferSize + 1 can never be reached, because the queue is trimmed
                // first.
                if(openBuffering) {
                    if (rtVideoDatas.size() >= minBufferFrames) {
                        canPlay = true;
                    }
                } else {
                    canPlay = true;
                }
            }

            synchronized (receiveDataCountLock) {
                receiveDataCount += bytes.length;
                packageCount ++;
            }

            //录像
            if (mIsRecording && mAVIStreamer != null) {
                // The first frame after startNoCardRecord is decoded once as the recording's
                // preview image.
                if (!mIsTakePreview) {
                    mIsTakePreview = true;
                    mPreview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                // Video and audio both feed the same AVIStreamer.
                mAVIStreamer.addData(TYPE_VIDEO, bytes, bytes.length);
            }
        }

        @Override
        public void onAudio(byte[] bytes) {
            // Silenced audio never reaches the player, but it is still recorded below.
            if (!mIsSilence && mAudioThread != null) {
                mAudioThread.addData(bytes);
            }

            if (mIsRecording && mAVIStreamer != null) {
                mAVIStreamer.addData(TYPE_AUDIO, bytes, bytes.length);
            }
        }

        // Photo data from the stream is ignored; takePhoto saves a decoded frame in createTexture
        // instead.
        @Override
        public void onPhoto(byte[] bytes) {
        }

    };

    private static OnRecordListener mOnRecordListener = new OnRecordListener() {

        @Override
        public void onStart(String path) {
            Log.d(TAG, "Record onStart: " + path);
            // The recording path is the only arg.
            String _json = getJsonString("", path);
            UnityPlayer.UnitySendMessage(unityObject, unityOnRecordStart, _json);
        }

        @Override
        public void onCompletion(String path, boolean isSuccess, boolean isContinue) {
            Log.d(TAG, "Record onCompletion: " + isSuccess + " " + isContinue);

            // The recorder's file at path is renamed to mVideoName inside mVideoFolder. The media
            // scan and the completion message below name the renamed file.
            File fileParentFolder = new File(mVideoFolder);
            File fileRealName = new File(fileParentFolder, mVideoName);
            File fileOldName = new File(path);
            fileOldName.renameTo(fileRealName);
            path = fileRealName.getPath();

            UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(path))));

            // The preview is saved in a "preview" subfolder as the video name plus ".jpg", for
            // example preview/clip.avi.jpg when mVideoName is "clip.avi".
            File folder = new File(mVideoSavePath);
            File previewFolder = new File(folder, "preview");
            if (!previewFolder.exists()) {
                previewFolder.mkdir();
            }
            File previewFile = new File(previewFolder, mVideoName + ".jpg");
            // A null resource is allowed in try-with-resources and is not closed, so no file is
            // created when no preview was captured.
            try (FileOutputStream _out = mPreview != null ? new FileOutputStream(previewFile) : null) {
                if (mPreview != null && mPreview.compress(Bitmap.CompressFormat.JPEG,
                        100,
                        _out)) {
                    Log.d(TAG, "预览保存成功! " + previewFile.getAbsolutePath());
                } else {
                    Log.e(TAG, "mPreview == null");
                }
                // Cleared so the next recording cannot reuse this preview.
                mPreview = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Args are the final path and two flags, written as "True" or "False".
            String _json = getJsonString("",
                    path,
                    isSuccess ? "True" : "False",
                    isContinue ? "True" : "False");
            UnityPlayer.UnitySendMessage(unityObject, unityOnRecordCompletion, _json);
        }

        @Override
        public void onError(int state, String text) {
            Log.d(TAG, "Record onError " + state + " text: " + text);

            // The recorder has stopped.
            mIsRecording = false;
            String _json = getJsonString("", state + "", text);
            UnityPlayer.UnitySendMessage(unityObject, unityOnRecordError, _json);
        }
    };

    /**
     * Only the first call has any effect; later calls keep the first object name and the first
     * listener setup.
     */
    public static void init(String object) {
        Log.d(TAG, "Android Bridge init");
        // 首次调用
        if (!mInited) {
            mInited = true;

            unityObject = object;
            androidBridge = new AndroidBridge();

            mCommandHub = CommandHub.getInstance();
            mCommandHub.setOnDeviceListener(mDeviceListener);

            mAVPlayer = new AVPlayer();
        }
    }

    /**
     * Values in seconds that take effect at the next createClient.
     */
    public static void setHeartTime(int heartTime, int heartTimeout) {
        Log.d(TAG, "setHeartTime " + heartTime + " timeout " + heartTimeout);
        AndroidBridge.heartTime = heartTime;
        AndroidBridge.heartTimeout = heartTimeout;
    }

    /**
     * Requires init, since mCommandHub is set there.
     */
    public static void createClient() {
        Log.d(TAG, "Android createClient");
        Log.d(TAG, "timeout " + heartTimeout / heartTime);
        // This replaces the AVPlayer made in init, so listeners set on the old instance are not
        // carried over. It is made before connecting, since onConnected binds it.
        mAVPlayer = new AVPlayer();
        mCommandHub.createClient();
        // Heartbeat in milliseconds and timeout as a count of beats, using integer division: 60 /
        // 5 gives 12 and 60 / 7 gives 8, and a heartTime of 0 throws.
        mCommandHub.setHeartbeat(heartTime * 1000);
        mCommandHub.setHeartbeatTimeout(heartTimeout / heartTime);
    }

    public static void closeClient() {
        Log.d(TAG, "Android closeClient");
        mCommandHub.closeClient();
    }

    /**
     * Turning play on attaches the stream listener and starts one decode thread and one audio
     * thread. Turning it off clears the run flags so each thread exits after its current pass,
     * detaches the listener and empties the queues.
     */
    public static void setRTPlayOn(boolean isOn) {
        if (isOn) {
            mAVPlayer.setOnRTStreamListener(mOnRTStreamListener);
            mRTPlayThread = new AndroidBridge.RTPlayThread();
            mRTPlayThread.start();
            Log.d(TAG, "before new AudioThread");
            mAudioThread = new AudioThread();
            mAudioThread.start();
            Log.d(TAG, "after new AudioThread");
        } else {
            mRTPlayThread.running = false;

            mAVPlayer.setOnRTStreamListener(null);
            synchronized (rtVideoDatas) {
                rtVideoDatas.clear();
            }
            synchronized (images) {
                images.clear();
            }
            synchronized (reuseImages) {
                reuseImages.clear();
            }
            mRTPlayThread = null;
            if (mAudioThread != null) {
                // The old audio thread stops and releases its own track once its loop ends.
                mAudioThread.running = false;
                mAudioThread = null;
            }
        }
    }

    public static long getReceiveDataCount() {
        return receiveDataCount;
    }

    /**
     * Setters for the counters, for example to zero them and measure again.
     */
    public static void setReceiveDataCount(long receiveDataCount) {
        synchronized (receiveDataCountLock) {
            AndroidBridge.receiveDataCount = receiveDataCount;
        }
    }

    public static int getPackageCount() {
        return packageCount;
    }

    public static void setPackageCount(int packageCount) {
        synchronized (receiveDataCountLock) {
            AndroidBridge.packageCount = packageCount;
        }
    }

    public static boolean isOpenBuffering() {
        return openBuffering;
    }

    /**
     * Turns on the minBufferFrames gate used by onVideo and decode.
     */
    public static void setOpenBuffering(boolean openBuffering) {
        AndroidBridge.openBuffering = openBuffering;
    }

    public static int getMinBufferFrames() {
        return minBufferFrames;
    }

    public static void setMinBufferFrames(int minBufferFrames) {
        AndroidBridge.minBufferFrames = minBufferFrames;
    }

    public static int getInterval() {
        return interval;
    }

    public static void setInterval(int interval) {
        AndroidBridge.interval = interval;
    }

    public static void requestStatus(String id, String cmd) {
        mCommandHub.requestStatus(id, cmd);
    }

    /**
     * Sends one command directly, separate from the repeating CommandThread.
     */
    public static void sendCommand(String id, String cmd, String[] params) {
        mCommandHub.sendCommand(id, cmd, params);
    }

    /**
     * Replaces the command CommandThread repeats, reusing one Command object. The params array is
     * stored as passed, and a running thread sends the new values on its next pass.
     */
    public static void commandChanged(String id, String cmd, String[] params) {
        synchronized (commandLock) {
            if (command == null) {
                command = new Command();
            }
            command.id = id;
            command.cmd = cmd;
            command.params = params;
        }
    }

    /**
     * The interval is in milliseconds between sends. Each call starts another thread, and sending
     * begins once commandChanged has set a command.
     */
    public static void startControl(int interval) {
        commandStarted = true;
        commandInterval = interval;
        CommandThread ct = new CommandThread();
        ct.start();
    }

    /**
     * Clearing the flag ends the thread loops, and nulling the command under the lock stops sends
     * at once.
     */
    public static void endControl() {
        commandStarted = false;
        synchronized (commandLock) {
            command = null;
        }
    }

    /**
     * True while a decoded frame is waiting for createTexture.
     */
    public static boolean hasFrameUpdated() {
        return images.size() > 0;
    }

    /**
     * Takes the oldest decoded frame and uploads it, returning the texture name, or 0 when no
     * frame is waiting. For example, a first 640x480 frame differs from the stored size 0x0, so a
     * texture is generated and filled with texImage2D; later frames of the same size reuse it
     * through texSubImage2D; a 1280x720 frame deletes it and makes a new one.
     */
    public static int createTexture() {

        Bitmap _bitmap = null;
        synchronized (images) {
            if (images.size() > 0) {
                // A frame that failed to decode is queued as null and ends up in the no-frame
                // branch below.
                _bitmap = images.remove(0);
            }
        }

        if (_bitmap != null) {
            int[] _textureIds = new int[1];
            _textureIds[0] = mTextureID;

            boolean needNewTexture = false;
            if (_bitmap.getWidth() != imageWidth ||
                    _bitmap.getHeight() != imageHeight) {
                imageWidth = _bitmap.getWidth();
                imageHeight = _bitmap.getHeight();

                needNewTexture = true;

                // 有纹理就删除他
                if (_textureIds[0] != 0) {
                    GLES20.glDeleteTextures(1, _textureIds, 0);
                }
            } else {
                if (_textureIds[0] == 0) {
                    needNewTexture = true;
                } else {
                    needNewTexture = false;
                }
            }

            // 没填充好, 或者第一次使用, 创建纹理
            if (needNewTexture) {
                // 创建纹理对象
                GLES20.glGenTextures(1, _textureIds, 0);
                // 存储纹理对象ID
                mTextureID = _textureIds[0];
            }

            // 把纹理贴图和对象关联在一起
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureIds[0]);
            // 纹理最小化
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            // 纹理放大
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            // 水平进行公式填充
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            // 垂直进行公式填充
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // texImage2D allocates storage at the bitmap's size; texSubImage2D overwrites it in
            // place and needs an identical size, which the check above ensures.
            if (needNewTexture) {
                // 将内容包含间Bitmap内容绑定到纹理上
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _bitmap, 0);
            } else {
                GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, _bitmap);
            }

            mUpdated = false;

            mTextureID = _textureIds[0];

            // A photo request is served from the frame just uploaded, so it stays pending until a
            // frame arrives.
            if (mIsTakePhoto && mPhotoSavePath != null) {
                //源文件
                try {
                    Log.d(TAG, "take photo");
                    FileOutputStream out = new FileOutputStream(mPhotoSavePath);
                    _bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();

                    // 通知图库更新
                    UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(mPhotoSavePath))));

                    // The request ends here, or on a failed write below, which sends the failure
                    // message once.
                    mIsTakePhoto = false;
                    mPhotoSavePath = null;
                    UnityPlayer.UnitySendMessage(unityObject, unityOnTakePhotoSuccess, "");
                } catch (IOException e) {
                    e.printStackTrace();
                    mIsTakePhoto = false;
                    mPhotoSavePath = null;
                    UnityPlayer.UnitySendMessage(unityObject, unityOnTakePhotoFail, "");
                }
            }
        } else {
            // The caller keeps showing its previous texture when 0 is returned.
            mUpdated = false;
            // the stored texture id is kept for reuse
            return 0;
        }

        return mTextureID;
    }

    /**
     * Only records the request; the next frame in createTexture is saved and then reported.
     */
    public static void takePhoto(String path) {
        mIsTakePhoto = true;
        mPhotoSavePath = path;
    }

    /**
     * The streamer is created once and reused. Audio is set to 8000 Hz, 16-bit mono, the same
     * format AudioThread plays. videoLen is passed as the duration, and path serves as the file
     * path, the preview root and the rename folder.
     */
    public static void startNoCardRecord(String path,
                                         String fileName,
                                         int frameRate,
                                         int videoWidth,
                                         int videoHeight,
                                         int videoLen) {

        Log.d(TAG, "startNoCardRecord " + videoLen);
        if (mAVIStreamer == null) {
            mAVIStreamer = new AVIStreamer();
            mAVIStreamer.setOnRecordListener(mOnRecordListener);
        }
        mAVIStreamer.setFilePath(path);
        mAVIStreamer.setDuration(videoLen);
        mAVIStreamer.configureAudio(8000, 16, 1);
        mAVIStreamer.configureVideo(frameRate, videoWidth, videoHeight);
        // Set before starting, since a file that can't be opened is reported, and clears it, at once.
        mIsRecording = true;
        mAVIStreamer.startRecording();

        // Reset so the next video frame becomes this recording's preview.
        mIsTakePreview = false;

        // Read by onCompletion to rename the file and store the preview.
        mVideoSavePath = path;
        mVideoName = fileName;
        mVideoFolder = path;
    }

    public static void stopNoCardRecord() {
        mAVIStreamer.stopRecording();

        // Once cleared, onVideo and onAudio stop feeding the streamer.
        mIsRecording = false;
    }

    /**
     * Checks to see if a GLES error has been raised.
     */
    private static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError " + error;
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    public static boolean isRecording() {
        return mIsRecording;
    }

    public static int getImageWidth() {
        return imageWidth;
    }

    public static int getImageHeight() {
        return imageHeight;
    }

    /**
     * Queue sizes for diagnostics, read without taking the locks.
     */
    public static int getRTDataCaches() {
        return rtVideoDatas.size();
    }

    public static int getImageCaches() {
        return images.size();
    }

    public static int getReuseImageCaches() {
        return reuseImages.size();
    }

    public static void setBufferSize(int size) {
        bufferSize = size;
    }

    public static int getBufferSize() {
        return bufferSize;
    }

    public static boolean isSilence() {
        return mIsSilence;
    }

    /**
     * Mutes live playback only; recording still receives audio.
     */
    public static void setIsSilence(boolean isSilence) {
        AndroidBridge.mIsSilence = isSilence;
    }

    /**
     * Loops on decode with no sleep, so it polls the frame queue continuously until running is
     * cleared.
     */
    private static class RTPlayThread extends Thread {

        public boolean running = true;

        @Override
        public void run() {
            while (running) {
                decode();
            }
        }

        public void decode() {
            synchronized (rtVideoDatas) {
                // Decodes only while fewer than 2 bitmaps wait, so decoding pauses while rendering
                // lags and onVideo keeps dropping old frames.
                if (rtVideoDatas.size() > 0) {
                    if (images.size() < 2) {
                        if(openBuffering && !canPlay) {
                            return;
                        }
                        byte[] _frame = rtVideoDatas.remove(0);
                        // When buffering drains the queue, playback holds until minBufferFrames
                        // frames refill it.
                        if(openBuffering && rtVideoDatas.size() == 0) {
                            canPlay = false;
                        }
                        mBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // Decoding happens inside the rtVideoDatas lock, so onVideo waits for it
                        // to finish.
                        Bitmap _bitmap = BitmapFactory.decodeByteArray(_frame, 0, _frame.length, mBitmapOptions);
                        synchronized (images) {
                            images.add(_bitmap);
                        }
                    }
                }
            }
        }
    }


    /**
     * Resends the latest command every commandInterval milliseconds while commandStarted is set,
     * subtracting send time: with an interval of 10, a 3 ms send sleeps 7 ms and a 12 ms send does
     * not sleep.
     */
    public static class CommandThread extends Thread {

        @Override
        public void run() {
            Log.i(TAG, "开始发码线程");

            while (commandStarted) {
                if (command != null) {
                    long t1 = System.currentTimeMillis();
                    synchronized (commandLock) {
                        // Checked again under the lock because endControl may have cleared it
                        // since the unlocked check.
                        if (command != null) {
                            mCommandHub.sendCommand(command.id, command.cmd, command.params);
                        }
                    }
                    long diff = System.currentTimeMillis() - t1;
                    if (diff < commandInterval) {
                        try {
                            Thread.sleep(commandInterval - diff);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            Log.i(TAG, "停止发码线程");
        }
    }

    /**
     * Plays 8000 Hz mono 16-bit PCM through a streaming track that the constructor creates and
     * starts.
     */
    private static class AudioThread extends Thread {

        private final List<byte[]> audioData = new ArrayList<>();

        public boolean running = true;

        /**
         * Each AudioThread keeps its own track, so one on its way out can't stop a new one's.
         */
        private AudioTrack mAudioTrack;

        public AudioThread() {
            int playBufSize = AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // 得到的最小缓冲区的大小
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    playBufSize,
                    AudioTrack.MODE_STREAM);
            // 播放
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.play();
            }
        }

        public void addData(byte[] bytes) {
            synchronized (audioData) {
                // Drops the oldest chunk first, so at most 5 chunks wait.
                if (audioData.size() > 4) {
                    audioData.remove(0);
                }
                audioData.add(bytes);
            }
        }

        @Override
        public void run() {
            super.run();
            // Plays at most one chunk per pass and sleeps 16 ms between passes.
            while (running) {
                if (audioData.size() > 0) {
                    byte[] _chunk = null;
                    synchronized (audioData) {
                        Log.d(TAG, "play audio");
                        _chunk = audioData.remove(0);
                    }

                    // Writes only to a track that is initialized and playing; otherwise the chunk
                    // is discarded.
                    if (mAudioTrack != null &&
                            mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED &&
                            mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        mAudioTrack.write(_chunk, 0, _chunk.length);// 往track中写数据
                    }
                }
                try {
                    sleep(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // After the loop, pending chunks are dropped and the track is stopped and released.
            audioData.clear();

            if (mAudioTrack != null) {
                Log.i(TAG, "stopRunning: getState=" + mAudioTrack.getState()
                        + ", getPlayState=" + mAudioTrack.getPlayState());
            }

            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.stop();
                mAudioTrack.release();
                Log.i(TAG, "stopRunning: release----getState=" + mAudioTrack.getState()
                        + ", getPlayState=" + mAudioTrack.getPlayState());
                mAudioTrack = null;
            }
        }
    }

    /**
     * Holder for the repeated command, written under commandLock.
     */
    public static class Command {
        public String id;
        public String cmd;
        public String[] params;
    }
}
