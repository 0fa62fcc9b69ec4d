/*
 * Connects a Flutter message channel to native camera streaming. One handler reads each incoming
 * map's integer "code" and "method" and then opens, closes, re-opens, pauses or seeks a live or
 * recorded video stream, sends pan, tilt and zoom commands, toggles the voice and recording
 * switches, and answers privacy and storage-permission queries. Each stream is a RealStreamThread
 * wired to shared queues and one shared decoder, paired with new frame and voice reader threads
 * that initDecoder starts. Closing, rebuilding, seeking and pausing run one at a time on a
 * one-thread worker, which waits for the old stream thread to end before building the next.
 * Replies go back to Flutter as maps with their own codes, most of them posted on the UI thread.
 */
package draneLia;

import DalvoRix.H264ImageChangeListener;

import Record.RecordVideoFile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import qualeLia.StreamData;
import qualeLia.StreamFrameThread;
import qualeLia.VoiceFrameThread;

import androidx.core.app.ActivityCompat;

import com.brinovik.imatrix.imatrix_flutter.MyPreferences;

import ffmpeg.BitmapSaveList;
import ffmpeg.StreamDecoder;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import socket.CmdRspResult;
import socket.CmdType;
import socket.NotificationCenter;
import socket.PtzMoveCmd;
import socket.RealStreamThread;
import socket.SingletonSocket;
import socket.SocketData;
import socket.SocketUtil;
import socket.UserDataSingleton;

/**
 * Implements H264ImageChangeListener so that each RealStreamThread, given this object through
 * setImageListener, can report the stream's encoding back through StreamType.
 */
public class BasicMessageChannelHelper implements H264ImageChangeListener {
    /**
     * BasicMessageChannel,和flutter 存在事件传递
     */
    BasicMessageChannel channel = null;
    /**
     * 图像流，线程
     */
    RealStreamThread thread = null;
    /**
     * 关闭、重建视频流及暂停的工作线程：消息按到达顺序逐个执行，不会交错
     */
    private final Executor streamWorker = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * 录像回放
     */
    String mTaskId = null;
    /**
     * Together with mTaskId, remembers the recording that code 105 last started, so a repeated
     * request for the same task and file is dropped; codes 100 and 101 clear both.
     */
    String mVodFileIndex = null;
    /**
     * 解码所需
     */
    Activity mainActivity = null;
    Thread readThread = null;
    Thread readVoiceThread = null;
    /**
     * Replaced on every stream start. The same instance goes to the RealStreamThread constructor
     * and then to initDecoder, so it must be assigned before either call.
     */
    private StreamFrameThread streamThread;
    private VoiceFrameThread voiceThread;
    //视频流
    public StreamDecoder decoder = new StreamDecoder();
    /**
     * queue, voiceQueue and decoder are created once and assigned to every RealStreamThread this
     * class builds, so each replacement stream reuses these same objects rather than new ones.
     */
    public BlockingQueue<StreamData> queue = new LinkedBlockingQueue<>();
    //语音流
    public ConcurrentLinkedQueue<StreamData> voiceQueue = new ConcurrentLinkedQueue<>();

    /**
     * Request code passed to ActivityCompat.requestPermissions when the storage dialog is
     * confirmed; the activity's permission-result callback receives it back.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * 构造方法中进行flutter消息传递注册，主要是为了将Activity上下文传递到此类
     *
     * @param mainActivity
     * @param messenger
     */
    public BasicMessageChannelHelper(Activity mainActivity, BinaryMessenger messenger) {
        // Kept for its application context, for posting to the UI thread, and for permission
        // checks and dialogs.
        this.mainActivity = mainActivity;

        try {
            // StandardMessageCodec decodes a Dart map into a java.util.Map, which is why the
            // handler can cast the message and read typed entries: small ints arrive as Integer,
            // strings as String and doubles as Double.
            channel = new BasicMessageChannel<>(messenger, "flutter_and_native_100", StandardMessageCodec.INSTANCE);
            //获取来自flutter端的消息
            channel.setMessageHandler((message, reply) -> {
                Log.d("BasicMessage", "获取来自flutter数据:" + message);
                // A message that is not a map makes this cast throw ClassCastException inside the
                // handler. The surrounding try only guards registration, not later messages.
                Map<String, Object> result = (Map<String, Object>) message;
                String method = (String) result.get("method");
                // A missing or null "code" skips both switches, so such a message does nothing.
                Integer code = (Integer) result.get("code");
                Log.d("BasicMessage", "获取来自flutter数据code:" + code);

                if (code != null) {
                    // Handles stream and device commands; the second switch below handles privacy
                    // and permission codes. A case whose method string does not match just breaks.
                    // A null method throws NullPointerException in every case of this switch
                    // except 104, which checks for null first.
                    switch (code) {
                        case 100: {
                            // Opens a live stream directly on the handler's thread rather than
                            // through streamWorker, and builds the new thread without calling
                            // closeStream first.
                            if (method.equals("getRealStream")) {
                                String host = (String) result.get("host");
                                Integer port = (Integer) result.get("port");
                                String userId = (String) result.get("userId");
                                String subEquId = (String) result.get("subEquId");
                                Integer opeType = (Integer) result.get("opeType");
                                Integer codecIndex = (Integer) result.get("codecIndex");
                                String udid = (String) result.get("udid");
                                String client_ip = (String) result.get("client_ip");
                                String client_port = (String) result.get("client_port");
                                // Clearing the playback markers lets a later code 105 for the
                                // recording that was playing start again instead of being treated
                                // as a repeat.
                                mTaskId = null;
                                mVodFileIndex = null;

                                // New reader threads for this stream. RealStreamThread receives
                                // them, and initDecoder below starts their reads.
                                streamThread = new StreamFrameThread();
                                voiceThread = new VoiceFrameThread();
                                //新开线程执行视频流请求
                                thread = new RealStreamThread(mainActivity.getApplicationContext(), streamThread, voiceThread);
                                thread.setImageListener(this);
                                thread.queue = queue;
                                thread.voiceQueue = voiceQueue;
                                thread.decoder = decoder;
                                thread.host = host;
                                thread.port = port;
                                thread.udid = udid;
                                thread.userId = userId;
                                // subEquId and client_port arrive as strings. A non-numeric or
                                // absent value throws NumberFormatException here, after thread has
                                // been reassigned but before it is started.
                                thread.subEquId = Integer.parseInt(subEquId);
                                thread.opeType = opeType;
                                thread.client_host = client_ip;
                                thread.client_port = Integer.parseInt(client_port);
                                thread.codecIndex = codecIndex;
                                thread.setName("GetRealStreamThread");
                                //启动线程
                                thread.start();

                                // Four-int array handed to the frame reader together with the
                                // shared decoder and this listener.
                                int[] frameInfo = new int[4];
                                // Starts the frame and voice readers after the stream thread has
                                // started; codes 104 and 107 call it before start instead.
                                initDecoder(frameInfo);
                            }
                            break;
                        }
                        case 101: {
                            // mTaskId and mVodFileIndex are cleared at once on the handler thread,
                            // while the close itself is queued behind any rebuild already waiting
                            // on streamWorker.
                            if (method.equals("closeRealStream")) {
                                //取消视频流
                                mTaskId = null;
                                mVodFileIndex = null;
                                // With a core size of 0 and an unbounded queue, ThreadPoolExecutor
                                // still creates its single thread for the first task and lets it
                                // expire after 60 idle seconds, so queued tasks run one after
                                // another, never in parallel.
                                streamWorker.execute(new Runnable() {
                                    public void run() {
                                        closeStream();
                                    }
                                });
                            }
                            break;
                        }
                        case 102: {
                            // Takes the same parameters as code 100. The map entries are read here
                            // on the handler thread and captured by the worker task.
                            if (method.equals("changeRateStream")) {
                                String host = (String) result.get("host");
                                Integer port = (Integer) result.get("port");
                                String userId = (String) result.get("userId");
                                String subEquId = (String) result.get("subEquId");
                                Integer opeType = (Integer) result.get("opeType");
                                Integer codecIndex = (Integer) result.get("codecIndex");
                                String udid = (String) result.get("udid");
                                String client_ip = (String) result.get("client_ip");
                                String client_port = (String) result.get("client_port");

                                streamWorker.execute(new Runnable() {
                                    public void run() {
                                        //更改码率时，先关闭视频流
                                        try {
                                            // Failures while closing are only printed. The finally
                                            // block still waits, pauses and re-opens, so a rate
                                            // change re-opens the stream even if closing throws.
                                            closeStream();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            while (thread != null && thread.isAlive()) ;
                                            // Cleared only after the old thread is no longer
                                            // alive, so the new stream starts only once the old
                                            // thread has finished.
                                            thread = null;
                                            try {
                                                // One-second gap between the old thread ending and
                                                // the new one starting; an interrupt only shortens
                                                // the gap and is printed.
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            //重新发起视频流
                                            Runnable reopen = new Runnable() {
                                                public void run() {
                                                    // Rebuilt the same way as in code 100, from the
                                                    // values captured from the message, with the decoder
                                                    // readers started after the thread.
                                                    int[] frameInfo = new int[4];
                                                    streamThread = new StreamFrameThread();
                                                    voiceThread = new VoiceFrameThread();
                                                    thread = new RealStreamThread(mainActivity.getApplicationContext(), streamThread, voiceThread);
                                                    thread.setImageListener(BasicMessageChannelHelper.this);
                                                    thread.queue = queue;
                                                    thread.voiceQueue = voiceQueue;
                                                    thread.decoder = decoder;
                                                    thread.host = host;
                                                    thread.port = port;
                                                    thread.udid = udid;
                                                    thread.userId = userId;
                                                    thread.subEquId = Integer.parseInt(subEquId);
                                                    thread.opeType = opeType;
                                                    thread.client_host = client_ip;
                                                    thread.client_port = Integer.parseInt(client_port);
                                                    thread.codecIndex = codecIndex;
                                                    thread.setName("GetRealStreamThread");
                                                    thread.start();
                                                    initDecoder(frameInfo);
                                                }
                                            };
                                            // Built on this worker, so the next message waits for it.
                                            reopen.run();
                                        }
                                    }
                                });
                            }
                            break;
                        }
                        case 103: {
                            if (method.equals("PtzDirect") || method.equals("PtzStop")) {
                                // direct selects the action: 10 returns without sending anything,
                                // 11 and 12 send zoom steps of -1 and +1, and every other value
                                // becomes a move command with speeds chosen below. These return
                                // statements leave the whole handler, so the second switch is
                                // skipped as well.
                                int direct = (int) result.get("direct");
                                String client_ip = (String) result.get("client_ip");
                                // These three values arrive as strings and are parsed on the
                                // handler thread; a non-numeric value throws before any command
                                // thread is created.
                                int client_port = Integer.parseInt((String) result.get("client_port"));
                                int userId = Integer.parseInt((String) result.get("userId"));
                                int subEquId = Integer.parseInt((String) result.get("subEquId"));

                                // Default speeds of 10 on both axes apply to any direction not
                                // listed below; for example, direct 1 sends h=10 and v=10.
                                int h = 10, v = 10;
                                if (direct == 10) {
                                    return;
                                } else if (direct == 11) {
                                    sendZoomControlCmd(-1, client_ip, client_port, userId, subEquId);
                                    return;
                                } else if (direct == 12) {
                                    sendZoomControlCmd(1, client_ip, client_port, userId, subEquId);
                                    return;
                                }
                                // Traced values: direct 2 or 6 gives h=0 and v=2; direct 0 or 4
                                // gives h=10 and v=0; direct 9 gives h=0 and v=0, which
                                // sendPtzControlCmd also maps to 9.
                                if (direct == 2 || direct == 6) { //竖直
                                    h = 0;
                                    v = 2;
                                } else if (direct == 0 || direct == 4) { //水平
                                    v = 0;
                                } else if (direct == 9) { //停止
                                    h = 0;
                                    v = 0;
                                }
                                // Sends on its own thread, so the handler returns without waiting
                                // for the camera's response.
                                sendPtzControlCmd(direct, h, v, client_ip, client_port, userId, subEquId);
                            }
                            break;
                        }
                        case 104: {

                            // Only this case checks method for null. The orientation is requested
                            // on the handler thread, and the stream is then rebuilt on
                            // streamWorker with the current thread's parameters.
                            if (method != null && method.equals("SetScreenOrientation")) {
                                //切换屏幕方向并重建视频流
                                boolean orientation = (Boolean) result.get("orientation");
                                // true locks the activity to landscape; false hands the
                                // orientation choice back to the system.
                                if (orientation) {
                                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                } else {
                                    mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                }
                                streamWorker.execute(new Runnable() {
                                    public void run() {
                                        // 保存当前参数
                                        Integer codecIndex = thread.codecIndex;
                                        String vodFileIndex = thread.vodFileIndex;
                                        String vodArea = thread.vodArea;
                                        String udid = thread.udid;
                                        String host = thread.host;
                                        Integer port = thread.port;
                                        String userId = thread.userId;
                                        Integer subEquId = thread.subEquId;
                                        String client_host = thread.client_host;
                                        Integer client_port = thread.client_port;
                                        Boolean isVideoStream = thread.isVideoStream;
                                        Integer opeType = thread.opeType;
                                        long seekTime = thread.seekTime;
                                        // 上一条线程关闭和这一条线程创建之间需间隔一段时间
                                        closeStream();
                                        // Waits for the old thread to end; the 1 s sleep below
                                        // then separates closing and reopening.
                                        while (thread != null && thread.isAlive()) {
                                        }
                                        // Here the one-second pause follows the wait, and thread
                                        // is cleared only after it.
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        thread = null;
                                        Log.e("销毁解码", "销毁解码-获取流线程销毁");
                                        int[] frameInfo = new int[4];
                                        streamThread = new StreamFrameThread();
                                        voiceThread = new VoiceFrameThread();
                                        //新开线程执行视频流请求
                                        thread = new RealStreamThread(mainActivity.getApplicationContext(), streamThread, voiceThread);
                                        //设置参数
                                        thread.setImageListener(BasicMessageChannelHelper.this);
                                        thread.codecIndex = codecIndex;
                                        thread.seekTime = seekTime;
                                        thread.isVideoStream = isVideoStream;
                                        thread.vodFileIndex = vodFileIndex;
                                        thread.vodArea = vodArea;
                                        thread.udid = udid;
                                        thread.queue = queue;
                                        thread.voiceQueue = voiceQueue;
                                        thread.decoder = decoder;
                                        thread.host = host;
                                        thread.port = port;
                                        thread.userId = userId;
                                        thread.subEquId = subEquId;
                                        thread.client_host = client_host;
                                        thread.client_port = client_port;
                                        thread.opeType = opeType;
                                        // isVideoStream picks the thread name: playback threads
                                        // get GetVideoStreamThread and live ones get
                                        // GetRealStreamThread, as codes 105 and 100 name them.
                                        if (isVideoStream) {
                                            thread.setName("GetVideoStreamThread");
                                        } else {
                                            thread.setName("GetRealStreamThread");
                                        }
                                        // The decoder readers start before the stream thread here,
                                        // the reverse of the order in codes 100 and 105.
                                        initDecoder(frameInfo);
                                        thread.start();

                                    }
                                });
                            }
                            break;
                        }
                        case 105: { //开启回放
                            if (method.equals("PlayVideoStream")) {

                                // Playback needs taskId and vodFileIndex; without either it logs
                                // and returns. vodArea is passed on without a check.
                                String vodFileIndex = (String) result.get("vodFileIndex");
                                String vodArea = (String) result.get("vodArea");
                                String taskId = (String) result.get("taskId");

                                if ((taskId == null || vodFileIndex == null)) {
                                    Log.e("销毁解码", "播放录像失败");
                                    return;
                                }

                                // Repeats of the same task and file are ignored while it plays.
                                // Closing the stream (101) or opening a live stream (100) clears
                                // mTaskId and mVodFileIndex, so the recording can be opened again.
                                if (taskId.equals(mTaskId) && vodFileIndex.equals(mVodFileIndex))
                                    return;

                                System.out.println("105播放录像");
                                // The markers are set on the handler thread before the work is
                                // queued, so a duplicate that arrives while the close is still
                                // running is also dropped.
                                mTaskId = taskId;
                                mVodFileIndex = vodFileIndex;

                                streamWorker.execute(new Runnable() {
                                    public void run() {
                                        //先关闭当前视频流
                                        Log.e("销毁解码", "销毁解码-开始销毁");
                                        closeStream();
                                        Log.e("销毁解码", "销毁解码-closeStream调用");
                                        // Spins, logging on every pass, until the old thread has
                                        // ended. Unlike codes 102 and 104, there is no pause
                                        // before the new thread starts.
                                        while (thread != null && thread.isAlive()) {
                                            Log.i("Helper", "closeThread-10" + thread);
                                            Log.i("Helper", "closeThread-10" + thread.isInterrupted());
                                        }
                                        thread = null;
                                        Log.e("销毁解码", "销毁解码-获取流线程销毁");

                                        //重新发起视频流
                                        int[] frameInfo = new int[4];
                                        streamThread = new StreamFrameThread();
                                        voiceThread = new VoiceFrameThread();
                                        //新开线程执行视频流请求
                                        thread = new RealStreamThread(mainActivity.getApplicationContext(), streamThread, voiceThread);
                                        thread.setImageListener(BasicMessageChannelHelper.this);
                                        // Marks the thread as playback; code 104 reads this flag
                                        // back to decide how to rebuild the stream and how to name
                                        // it.
                                        thread.isVideoStream = true;
                                        thread.vodFileIndex = vodFileIndex;
                                        thread.vodArea = vodArea;
                                        // For playback the task id goes into udid, the field that
                                        // codes 100 and 102 fill with the device udid.
                                        thread.udid = taskId;

                                        // These entries are read from the captured message map
                                        // when the task runs, not when the message arrives.
                                        // streamPort, subEquId and client_port are parsed as ints,
                                        // so an absent or non-numeric value throws on the worker
                                        // after thread has been replaced but before start.
                                        // codecIndex and opeType are not set on this thread.
                                        String streamIp = (String) result.get("streamIp");
                                        String streamPort = (String) result.get("streamPort");
                                        String userId = (String) result.get("userId");
                                        String subEquId = (String) result.get("subEquId");
                                        String client_ip = (String) result.get("client_ip");
                                        String client_port = (String) result.get("client_port");

                                        thread.queue = queue;
                                        thread.voiceQueue = voiceQueue;
                                        thread.decoder = decoder;
                                        thread.host = streamIp;
                                        thread.port = Integer.parseInt(streamPort);
                                        thread.userId = userId;
                                        thread.subEquId = Integer.parseInt(subEquId);
                                        thread.client_host = client_ip;
                                        thread.client_port = Integer.parseInt(client_port);
                                        thread.setName("GetVideoStreamThread");
                                        thread.start();
                                        initDecoder(frameInfo);
                                    }
                                });
                            }
                            break;
                        }
                        case 106: { //回放暂停/播放
                            if (method.equals("pauseOrPlayVideoStream")) {
                                // isPause must be present; unboxing an absent value throws before
                                // anything is queued.
                                boolean pauseStatus = (boolean) result.get("isPause");
                                // Queued like the others, so a pause follows any close or rebuild
                                // already waiting and acts on whichever thread is current when it
                                // runs; thread must be non-null at that point.
                                streamWorker.execute(new Runnable() {
                                    public void run() {
                                        try {
                                            thread.pauseVodStreamReq(pauseStatus);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            break;
                        }
                        case 107: {
                            if (method.equals("SeekTimeChange")) {
                                // seekTime arrives as a double and is truncated toward zero, so
                                // 75.9 becomes 75. nmcLogin must be present for its boolean
                                // unboxing to succeed.
                                double sec = (double) result.get("seekTime");
                                long seekTime = (long) sec;
                                boolean isLogin = (boolean) result.get("nmcLogin");
                                //拖动进度条
                                streamWorker.execute(new Runnable() {
                                    public void run() {
                                        // 销毁旧流
                                        Log.e("拖动", "销毁解码-开始销毁");
                                        // closeStream leaves thread assigned, which is why its
                                        // fields can still be copied after the close.
                                        closeStream();
                                        // The copies below need a non-null thread. Only the
                                        // playback and endpoint fields are kept, and isVideoStream
                                        // is set to true again on the new thread.
                                        Log.e("拖动", "thread ==  null");
                                        //保存当前参数
                                        String vodFileIndex = thread.vodFileIndex;
                                        String vodArea = thread.vodArea;
                                        String udid = thread.udid;
                                        String host = thread.host;
                                        Integer port = thread.port;
                                        String userId = thread.userId;
                                        Integer subEquId = thread.subEquId;
                                        String client_host = thread.client_host;
                                        Integer client_port = thread.client_port;

                                        Log.e("拖动", "销毁解码-closeStream调用");
                                        // Waits for the old thread to end; the new one is then
                                        // built without a pause.
                                        while (thread != null && thread.isAlive()) {
                                            Log.i("Helper", "closeThread-10" + thread);
                                            Log.i("Helper", "closeThread-10" + thread.isInterrupted());
                                        }
                                        thread = null;
                                        Log.e("销毁解码", "销毁解码-获取流线程销毁");

                                        //开启新流
                                        int[] frameInfo = new int[4];
                                        streamThread = new StreamFrameThread();
                                        voiceThread = new VoiceFrameThread();
                                        //新开线程执行视频流请求
                                        thread = new RealStreamThread(mainActivity.getApplicationContext(), streamThread, voiceThread);
                                        thread.setImageListener(BasicMessageChannelHelper.this);
                                        // Same recording and endpoint, started at the new
                                        // position. codecIndex and opeType are not copied over,
                                        // unlike in code 104.
                                        thread.seekTime = seekTime;
                                        thread.isVideoStream = true;
                                        thread.vodFileIndex = vodFileIndex;
                                        thread.vodArea = vodArea;
                                        thread.udid = udid;
                                        thread.queue = queue;
                                        thread.voiceQueue = voiceQueue;
                                        thread.decoder = decoder;
                                        thread.host = host;
                                        thread.port = port;
                                        thread.userId = userId;
                                        thread.subEquId = subEquId;
                                        thread.client_host = client_host;
                                        thread.client_port = client_port;
                                        thread.setName("GetVideoStreamThread");
                                        // The readers start before the stream thread, as in code
                                        // 104.
                                        initDecoder(frameInfo);
                                        thread.start();
                                    }
                                });
                            }
                            break;
                        }
                        case 108: { //截图
                            if (method.equals("ScreenShot")) {
                                // Only posts a "ScreenShot" notification; whatever is registered
                                // for it takes the capture.
                                NotificationCenter.defaultCenter().postNotification("ScreenShot");
                            }
                            break;
                        }
                        case 109: {
                            if (method.equals("voiceSwitch")) {
                                boolean flag = (boolean) result.get("flag");
                                // Sets the shared voice flag. closeStream resets it to false, so
                                // every close or rebuild turns voice off again.
                                UserDataSingleton.getInstance().voiceSwitch = flag;
                            }
                            break;
                        }
                        case 110: {
                            Log.d("获取来自flutter数据", "method:" + method);
                            if (method.equals("videoRecordSwitch")) {
                                Log.d("获取来自flutter数据", "videoRecord1:" + result.get("flag"));
                                boolean flag = (boolean) result.get("flag");

                                Log.d("获取来自flutter数据", "videoRecord2:" + flag);
                                // Sets the shared recording flag. Turning it off starts a
                                // RecordVideoFile task on a new thread; turning it on starts
                                // nothing here.
                                UserDataSingleton.getInstance().recordVideoSwitch = flag;
                                if (!flag) {
                                    new Thread(new RecordVideoFile()).start();
                                }
                            }
                            break;
                        }
                    }

                    // Both switches see the same code, but codes 100 to 110 match nothing here and
                    // 200 and 301 match nothing above, so at most one branch runs for each
                    // message.
                    switch (code) {
                        case 200: {
                            //flutter获取隐私权限
                            System.out.println("flutter获取隐私权限");
                            // The answer goes out later as a separate message with code 201, not
                            // through the reply callback.
                            consentPrivacyPolicy();
                            break;
                        }
                        case 301: {
                            if (mainActivity != null) {
                                // The method string is passed on as the permission name that the
                                // code 302 reply echoes back.
                                checkReadWritePermission(method, "用于读写外部存储，实现文件的保存和读取功能");
                            }
                        }
                    }
                }
            });
        } catch
        (Exception e) {
            // Only exceptions thrown while creating the channel or registering the handler land
            // here; errors while handling later messages do not reach this catch.
            e.printStackTrace();
        }
    }

    /**
     * 读写权限检测
     * @param permission
     * @param msg
     */
    public void checkReadWritePermission(String permission, String msg) {
        // 检测是否已经有写外部存储权限，没有则申请
        if (ActivityCompat.checkSelfPermission(mainActivity,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // 没有写外部存储权限，弹框申请
            showDialog(msg);

        } else {
            // 已有写外部存储权限
            permission(permission);
        }
    }

    /**
     * 显示申请权限提示框
     * @param msg
     */
    private void showDialog(String msg) {
        // Only WRITE_EXTERNAL_STORAGE is checked and requested. In this class, the code 302 reply
        // is sent only from the path where the permission is already granted, not after this
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("权限申请");
        // msg is placed into the prompt text; the caller supplies the reason storage is needed.
        builder.setMessage("为了" + msg + "，请授予读写外部存储的权限。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] permission = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The grant result is delivered to the activity's permission callback with
                // REQUEST_EXTERNAL_STORAGE, not back into this class.
                ActivityCompat.requestPermissions(mainActivity, permission, REQUEST_EXTERNAL_STORAGE);
            }
        });
        // Cancelling only closes the dialog; Flutter gets no message.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 获取读写权限成功
     * @param permission
     */
    private void permission(String permission) {
        // Replies with code 302 and the requested permission string on the UI thread; nothing is
        // sent if the channel was never created.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", 302);
                map.put("permission", permission);
                if (channel != null) {
                    channel.send(map);
                }
            }
        });

    }

    /**
     * 获取流编码类型
     * @param isH264
     */
    private void getStreamEncodeType(int isH264) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                // Code 113 reports the encoding received through StreamType. It is posted to the
                // UI thread so the channel send happens there, whichever thread reported it.
                map.put("code", 113);
                // is_h264 carries the int exactly as the stream thread passed it.
                map.put("is_h264", isH264);
                if (channel != null) {
                    channel.send(map);
                }
            }
        });

    }

    /**
     * 将隐私权限信息发送给flutter
     */
    private void consentPrivacyPolicy() {
        // The stored agreement flag is read on the calling thread; only the send, with code 201,
        // is posted to the UI thread.
        MyPreferences instance = MyPreferences.getInstance(mainActivity);
        boolean agreed = instance.hasAgreePrivacyAgreement();

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", 201);
                map.put("privacyPolicy", agreed);
                channel.send(map);
            }
        });
    }

    /**
     * 视频流类型H264
     * @param encodeType
     */
    @Override
    public void StreamType(int encodeType) {
        // Called through H264ImageChangeListener; forwards the value unchanged.
        getStreamEncodeType(encodeType);
    }

    /**
     * native向flutter发送数据接口，发送string 类型数据
     *
     * @param message
     */
    private void toFlutter(final String message) {
        // The regex removes every whitespace character, so "a b\n c" becomes "abc", before the
        // string is sent under "data".
        String str = message.replaceAll("\\s*", "");
        Log.d("发送数据给flutter", str);
        Map<String, Object> map = new HashMap<String, Object>();
        // Code 0 is also used by streamTimeToFlutter; the receiver tells the two apart by the
        // "data" and "stream_time" keys.
        map.put("code", 0);
        map.put("data", str);
        // Sent directly on the calling thread, unlike the senders that post through runOnUiThread.
        channel.send(map);
    }

    /**
     * native向flutter发送数据接口，发送byte 类型数据
     *
     * @param message
     */
    private void byteToFlutter(byte[] message) {
        long time = System.currentTimeMillis();
        // A new formatter is built on each call; it only formats the log timestamp down to
        // milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        Log.d("android发送数据给flutter", format.format(time));
        // Decodes the bytes into a Bitmap and queues it in BitmapSaveList. Empty, null or
        // undecodable bytes give a null bitmap, which is pushed as it is.
        BitmapSaveList.pushBitmap(byteToBitmap(message));

    }

    public void streamTimeToFlutter(final long message) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", 0);
        // The time value goes under "stream_time" with code 0; the map is built on the caller's
        // thread and sent on the UI thread.
        map.put("stream_time", message);
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                channel.send(map);
            }
        });
    }

    // byte[]--->Bitmap
    public Bitmap byteToBitmap(byte[] imgByte) {
        // Null or empty input returns null without calling the decoder; BitmapFactory also returns
        // null for bytes it cannot decode.
        if (imgByte == null || imgByte.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
    }

    public void DecodeImageByte(ByteBuffer buffer, int imageWidth, int imageHeight, int imageDataLength) {
        // Copies every remaining byte, which moves the buffer's position to its limit.
        byte[] array = new byte[buffer.remaining()];
        buffer.get(array, 0, array.length);
        SocketUtil.currentTime("H264->解码获取的时间DecodeImageByte");
    }

    public void onReceived(Bitmap bitmap) {
        // A null bitmap throws here, before it reaches BitmapSaveList.
        Log.d("onReceived", bitmap.toString());
        // Decoded frames are queued in BitmapSaveList, the same list that byteToFlutter feeds.
        BitmapSaveList.pushBitmap(bitmap);
    }

    /**
     * @param ptzDirect 云台方向
     * @param hSpeed    水平速度
     * @param vSpeed    垂直速度
     */
    private void sendPtzControlCmd(int ptzDirect, int hSpeed, int vSpeed, String client_ip, int client_port, int userId, int subEquId) {
        // Each call runs on its own new thread named Ptz_Move_thread, and the caller does not wait
        // for it.
        Thread thread = new Thread() {
            public void run() {
                try {
                    // Gets the socket singleton for this client address and port before writing.
                    SingletonSocket.getInstance(client_ip, client_port).isConnected();
                    int direct = ptzDirect;
                    // 水平和垂直速度都为0时发送停止命令
                    if (hSpeed == 0 && vSpeed == 0) {
                        // A request with both speeds at zero is sent as direction 9, whatever
                        // direction was asked for.
                        direct = 9;
                    }

                    // Builds the request XML from the user, device, direction and both speeds.
                    String srcXML = PtzMoveCmd.exCtlPtzMoveReq(userId, subEquId, direct, hSpeed, vSpeed);

                    Log.i("Ptz.EX_CTL_PTZ_MOVE_REQ", srcXML);

                    // The request is written as EX_CTL_PTZ_MOVE_REQ and the response is read as
                    // EX_CTL_PTZ_MOVE_RSP. Zoom uses its own codes, so the two command kinds are
                    // read separately.
                    int cmdNo = CmdType.EX_CTL_PTZ_MOVE_REQ;

                    // The same command number fills all three command arguments of getCmdData.
                    SingletonSocket.writeCmd(SocketData.getCmdData(srcXML, cmdNo, cmdNo, cmdNo));

                    int cmdNoResp = CmdType.EX_CTL_PTZ_MOVE_RSP;

                    // Reads the matching response. Any exception from connecting, writing or
                    // reading is swallowed by the empty catch, so a failure sends nothing back to
                    // Flutter.
                    CmdRspResult result = SingletonSocket.readCmdRspResult(cmdNoResp);

                    Log.i("Ptz.EX_CTL_PTZ_MOVE_RSP", result.getContentXML());

                } catch (Exception e) {
                }
            }
        };

        thread.setName("Ptz_Move_thread");
        thread.start();

    }

    private void sendZoomControlCmd(int zoomDelta, String client_ip, int client_port, int userId, int subEquId) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    SingletonSocket.getInstance(client_ip, client_port).isConnected();
                    // zoomDelta is -1 or +1, coming from code 103, and is passed together with a
                    // constant 5.
                    String srcXML = PtzMoveCmd.exCtlPtzZoomReq(userId, subEquId, zoomDelta, 5);
                    int cmdNo = CmdType.EX_CTL_PTZ_ZOOM_REQ;
                    SingletonSocket.writeCmd(SocketData.getCmdData(srcXML, cmdNo, cmdNo, cmdNo));
                    int cmdNoResp = CmdType.EX_CTL_PTZ_ZOOM_RSP;
                    // The response is read with the zoom response code and printed; errors are
                    // swallowed as in sendPtzControlCmd.
                    CmdRspResult result = SingletonSocket.readCmdRspResult(cmdNoResp);
                    System.out.println(result.getContentXML());
                } catch (Exception e) {
                }
            }
        };
        // Unlike the move thread, this one is started without a name.
        thread.start();
    }
    /**
     * Only signals the current thread to stop, by setting its flag and then calling
     * closeRealStream. It neither waits nor clears the field, so callers wait on isAlive and set
     * thread to null themselves. It then resets the recording and voice switches even when no
     * thread exists, so after any close or rebuild codes 109 and 110 must be sent again to turn
     * them back on.
     */
    private void closeStream() {
        if (thread != null) {
            thread.stop = true;
            thread.closeRealStream();
        }
        // 关闭视频录制开关
        UserDataSingleton.getInstance().recordVideoSwitch = false;
        // 关闭语音开关
        UserDataSingleton.getInstance().voiceSwitch = false;
    }

    /**
     * Copies the playback parameters, closes the stream, then waits for the old thread to end
     * before starting a new playback at seekTime. closeRealStream runs twice: once directly
     * and once through closeStream.
     */
    private void runPlayVideoStream(long seekTime) {
        //保存当前参数
        String vodFileIndex = thread.vodFileIndex;
        // These copies need a non-null thread. They are taken before closing so the new playback
        // keeps the same recording and endpoint.
        String vodArea = thread.vodArea;
        String udid = thread.udid;
        String host = this.thread.host;
        int port = this.thread.port;
        String userId = this.thread.userId;
        int subEquId = this.thread.subEquId;
        String client_host = this.thread.client_host;
        int client_port = this.thread.client_port;

        //先关闭当前视频流
        this.thread.closeRealStream();
        closeStream();


        //等待关闭流完成
        while (thread != null && thread.isAlive()) {
        }
        // After the wait, thread still points at the finished thread until it is replaced just
        // below; there is no pause here like the one in codes 102 and 104.
        int[] frameInfo = new int[4];
        streamThread = new StreamFrameThread();
        voiceThread = new VoiceFrameThread();
        //新开线程执行视频流请求
        thread = new RealStreamThread(mainActivity.getApplicationContext(), streamThread, voiceThread);
        thread.setImageListener(this);
        thread.isVideoStream = true;
        thread.vodFileIndex = vodFileIndex;
        thread.vodArea = vodArea;
        thread.udid = udid;
        thread.queue = queue;
        thread.voiceQueue = voiceQueue;
        thread.decoder = decoder;
        thread.host = host;
        thread.port = port;
        thread.userId = userId;
        thread.subEquId = subEquId;
        thread.client_host = client_host;
        thread.client_port = client_port;
        // The new start position is the only value not copied from the old thread.
        thread.seekTime = seekTime;
        thread.setName("GetVideoStreamThread");
        // The readers start after the thread, as in code 105.
        thread.start();
        initDecoder(frameInfo);
    }

    /**
     * Must run after streamThread and voiceThread have been replaced for the new stream, because
     * it reads those fields. The frame reader gets the shared decoder, this listener and frameInfo
     * before both readers start.
     */
    private void initDecoder(int[] frameInfo) {
        streamThread.setDecoder(decoder, this, frameInfo);
        streamThread.startRead();
        voiceThread.startRead();
    }
}
