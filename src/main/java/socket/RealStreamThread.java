/*
 * Pulls a live or recorded (VOD) video stream over its own TCP socket and hands each assembled
 * frame to the decoding, audio and recording consumers. run opens the stream socket and writes a
 * 64-byte UUID on it. It then sends a live or VOD start request over the shared command connection
 * in SingletonSocket, naming this socket's local address, port and that UUID. Next it reads
 * 16-byte packet headers and joins multi-packet frames in streamdatabuf. Once a frame matching
 * isIdrFrame has been seen, it passes video frames (main type 0x10) to the StreamFrameThread, type
 * 0x20 audio to the VoiceFrameThread and frames to the recorder in UserDataSingleton.
 * closeRealStream, pauseVodStreamReq and sliderVodStreamReq run on other threads and steer the
 * read loops through the volatile stop and playing flags, and closeThread tears everything down
 * when run ends.
 */
package socket;

import DalvoRix.H264ImageChangeListener;
import DalvoRix.RawData;

import Record.RecordStreamUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import qualeLia.StreamData;
import qualeLia.StreamFrameThread;
import qualeLia.VoiceFrameThread;

import ffmpeg.BitmapSaveList;
import ffmpeg.StreamDecoder;
import ffmpeg.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RealStreamThread extends Thread {

    private static final String TAG = "RealStreamThread";

    /**
     * closeThread clears this queue when run ends, so it must be assigned before the thread is
     * started.
     */
    public  BlockingQueue<StreamData> queue;
    public ConcurrentLinkedQueue<StreamData> voiceQueue;
    /**
     * closeThread calls StreamDecoder.UninitDecoder only when this field is non-null.
     */
    public StreamDecoder decoder = null;
    Socket streamSocket = null;

    /**
     * Stream socket endpoint; client_host and client_port below are passed to
     * SingletonSocket.getInstance for the command connection.
     */
    public String host = null;
    public Integer port = null;
    public String client_host = null;
    public Integer client_port = null;
    public String userId = null;
    public String udid = null;
    public Integer subEquId = null;
    public Integer opeType = null;
    /**
     * Must be non-null for live streams, because run and closeRealStream call toString on it.
     */
    public Integer codecIndex = null;

    /**
     * A value above zero makes run seek there with sliderVodStreamReq right after a VOD play
     * succeeds.
     */
    public long seekTime = 0;
    /**
     * true selects the VOD request path in run and the VOD stop path in closeRealStream; false
     * selects the live path.
     */
    public boolean isVideoStream = false;
    public String vodFileIndex = null;
    public String vodArea = "2";

    InputStream inStream = null;
    OutputStream outStream = null;

    private String local_ipAddress = null;
    private int local_port;
    // volatile: closeRealStream and pauseVodStreamReq set them from other threads. stop starts
    // false and run does not reset it, so a close that comes before run starts still holds.
    public volatile boolean stop = false;
    /**
     * The inner read loop runs only while this is true; while paused, the outer loop keeps cycling
     * until playing is set again or stop becomes true.
     */
    private volatile boolean playing = false;
    private boolean isSeek = false;
    /**
     * Stays 0 until a frame passes isIdrFrame; frames read before that are neither decoded, played
     * nor recorded.
     */
    int firstIFrame = 0;
    Executor executors = null;

    private RawData rawQueue = null;
    private byte[] img = new byte[1048576];

    private StreamFrameThread streamThread = null;
    private VoiceFrameThread voiceThread = null;
    Context context;
    private H264ImageChangeListener imgListener;
    public void setImageListener(H264ImageChangeListener listener){
        imgListener = listener;
    }

    public RealStreamThread(Context context,StreamFrameThread threadQueue, VoiceFrameThread voiceQueue) {
        streamThread = threadQueue;
        this.voiceThread = voiceQueue;
        this.context = context;


    }

    private String socketUDID = null;
    /**
     * The decoder size fields follow the latest video frame header; initTime becomes 1 at the
     * first IDR-like frame and returns to 0 in closeSocket.
     */
    int decoder_width = 0, decoder_height = 0, initTime = 0;
    /**
     * true until the first video frame sets up the static decoder; closeThread also sets it to
     * false.
     */
    boolean initVideoDecoder = true;
    /**
     * 0 means H.264 and 1 means H.265, as detected from the first video frame; a recorder created
     * before that detection gets isH264 true.
     */
    private int isH265Encode = 0;
    private byte[] streamDataBuffer = new byte[2097256];

    @Override
    public void run() {
        super.run();
        // head holds each 16-byte packet header, and Info holds the 104-byte frame info carried
        // only by a frame's first packet.
        byte[] head = new byte[16];
        byte[] Info = new byte[104];
        byte[] streamdatabuf = new byte[2 * 1024 * 1024];

        ExStreamData streamData = new ExStreamData();
        NvrAudioInfo nvrAudioInfo = new NvrAudioInfo();

        RtpHead rtpHead = new RtpHead();
        // Set before connecting so that the inner loop is entered even if no pause or play call
        // ever arrives.
        playing = true;

        int sendResult = -1;
        try {
            // The UUID sent here is also put into the stream request below, which names the same
            // socket by its local address and port.
            streamSocket = new Socket(host, port);
            outStream = streamSocket.getOutputStream();
            socketUDID = UUID.randomUUID().toString();
            byte[] udidBytes = getBytes(socketUDID, 64);
            outStream.write(udidBytes);
            outStream.flush();

            // Makes sure the shared command connection exists; the static writeCmd and
            // readCmdRspResult calls then use it.
            SingletonSocket.getInstance(client_host, client_port);

            long firstFrame = 0;
            if (!isVideoStream) {
                byte[] sendByte;

                // opeType is sent as given; success is judged only by a non-empty response XML,
                // and an empty one leaves sendResult at -1, so the read loop is skipped.
                sendByte = SocketData.getCmdData(OpenRealStream.WriteXmlStr(userId, subEquId, codecIndex.toString(), streamSocket.getLocalAddress().getHostAddress(), streamSocket.getLocalPort(), socketUDID,opeType,udid),
                        1282, CmdType.EX_CTL_REAL_STREAM_REQ, 1282);
                SingletonSocket.writeCmd(sendByte);
                CmdRspResult RStreamResp = SingletonSocket.readCmdRspResult(CmdType.EX_CTL_REAL_STREAM_RSP);

                Log.d(TAG, RStreamResp.getContentXML());
                if (RStreamResp.getContentXML().length() > 0) {
                    sendResult = 0;
                } else {
                    sendResult = -1;
                }
            } else {

                // The parameter response is only logged; success for VOD depends on the following
                // control request with code 0 (play), speed 1 and progress 0.
                String VODStreamXML = OpenVideoStream.WriteXmlStr(userId, subEquId, vodFileIndex, streamSocket.getLocalAddress().getHostAddress(), streamSocket.getLocalPort(), socketUDID, vodArea,udid,0);
                Log.i("ExGetVodStreamParaReq", VODStreamXML);
                SingletonSocket.writeCmd(SocketData.getCmdData(VODStreamXML, 1292, CmdType.EX_GET_VOD_STREAM_PARA_REQ, 2597));
                CmdRspResult VODStreamResult = SingletonSocket.readCmdRspResult(CmdType.EX_GET_VOD_STREAM_PARA_RSP);

                Log.i("vod", VODStreamResult.getContentXML());

                sendResult = sendCtlVodStreamReq(userId, udid, vodFileIndex, subEquId, vodArea, 0, 1, 0,socketUDID);

                if (sendResult == 0) {

                    if (seekTime > 0)
                        sliderVodStreamReq(seekTime);

                }
            }


            if (sendResult == 0) {
                // timeOut counts failed or timed-out reads; the outer loop ends once it reaches
                // 10, and end of video forces it straight to 10.
                int timeOut = 0;
                // Video is recorded only after this becomes true, so a recording always starts at
                // an IDR, SPS or PPS unit.
                boolean hasIDR = false;
                while (!this.stop) {
                    // write offset of the frame being assembled from several packets
                    int site = 0;
                    while (playing) {
                        SocketUtil.currentTime("解码时间->1->>>>>>>>>");
                        int rRet = -1;
                        if (streamSocket != null) {
                            // A closed or null socket yields -1, which is counted below as a
                            // timeout.
                            rRet= streamSocket.isClosed() ? -1 : ReadStreamData.readExactByte(streamSocket,head, 0, 16);
                        }else {
                             rRet = -1;
                        }
                        if (rRet != -1) {

                            // Headers that fail isPacket are skipped by the else branch at the
                            // end.
                            rtpHead.setRtpHead(head);
                            if (rtpHead.isPacket()) {

                                // A current size below 16 cannot hold its own header, and one
                                // above the frame total is out of range; both headers are skipped.
                                if (rtpHead.nCurSize < 16) {

                                    continue;

                                }

                                if (rtpHead.nCurSize > rtpHead.nTotalSize) {

                                    continue;

                                }

                                // The first packet also carries the 104-byte info block, so its
                                // payload is nCurSize - 120; for example, a first packet of 1144
                                // gives 1024 bytes and a follow-on packet of 1040 gives another
                                // 1024 at site 1024.
                                int payloadSize = site == 0 ? rtpHead.nCurSize - 16 - 104 : rtpHead.nCurSize - 16;
                                // The first packet always fits its new buffer because nCurSize ≤
                                // nTotalSize was checked above; follow-on packets must fit in what
                                // remains, or the frame is dropped.
                                if (payloadSize < 0 || (site > 0 && payloadSize > streamdatabuf.length - site)) {

                                    site = 0;
                                    continue;

                                }

                                int readSize;
                                try {
                                    if (site == 0) {
                                        // the first packet of a frame also carries the frame info
                                        streamdatabuf = new byte[rtpHead.nTotalSize];
                                        if (!playing)
                                            break;

                                        ReadStreamData.readExactByte(streamSocket,Info,0, 104);
                                        ReadStreamData.readExactByte(streamSocket,streamdatabuf, site,
                                                rtpHead.nCurSize - 16 - 104);
                                        readSize = rtpHead.nCurSize - 16 - 104;
                                    } else {
                                        if (!playing)
                                            break;

                                        ReadStreamData.readExactByte(streamSocket,streamdatabuf, site,
                                                rtpHead.nCurSize - 16);
                                        readSize = rtpHead.nCurSize - 16;
                                    }
                                } catch (SocketTimeoutException e) {
                                    timeOut++;
                                    break;

                                }

                                site = site + readSize;

                                Log.i("readStreamByte","是否为0->nReserved:"+rtpHead.nReserved);
                                // nReserved 0 marks a non-final packet; a non-zero value marks the
                                // last one, and only then is the saved Info parsed.
                                if (rtpHead.nReserved == 0)
                                {
                                    // the frame continues in the next packet
                                    Log.d(TAG,"nReserved  == 0");
                                    continue;
                                } else {
                                    streamData.readDataFromByte(Info, 0, 104);
                                }

                                // End of video sets timeOut to 10 so that the outer loop exits as
                                // well.
                                if (streamData.isEndOfVideo == 1)
                                {
                                    timeOut = 10;
                                    break;
                                }
                                // Relative tick divided by 10000, for example 50,000,000 gives
                                // 5000; firstFrame keeps this value for the first IDR-like frame.
                                long iFirstTime = streamData.llRelativeTimeTick / 10000;
                                if (firstIFrame == 0 && isIdrFrame(streamdatabuf)){
                                    firstIFrame = 1;
                                    firstFrame = iFirstTime;
                                    initTime = 1;
                                }
                                Log.i("计算offset -进行解码","总共大小字节"+streamData.dwTotalDataSize);
                                if(firstIFrame == 1) {




                                    if (streamData.wMainType != 0x10) {
                                        if (UserDataSingleton.getInstance().recordStreamUtil != null)
                                            UserDataSingleton.getInstance().recordStreamUtil.haveAudio = true;

                                        // The handed-out frame is the first site - 1 bytes; for
                                        // example, three payloads of 1024 give site 3072 and a
                                        // 3071-byte frame.
                                        site--;

                                        byte[] frameData = SocketUtil.getSubByte(streamdatabuf, 0, site);

                                        // Audio is queued only with the voice switch on, while not
                                        // stopping and playing, and only for main type 0x20.
                                        if (UserDataSingleton.getInstance().voiceSwitch && (!stop && playing)) {
                                            if (streamData.wMainType == 0x20) {
                                                SocketUtil.currentTime("StreamWrite voice write to queue");
                                                voiceThread.voiceProcessData(new StreamData(frameData, streamData));
                                            }
                                        }


                                        // The frame on which the recorder is created starts the
                                        // recorder but is not itself recorded; later frames are
                                        // passed to putRecordData.
                                        if (UserDataSingleton.getInstance().recordVideoSwitch) {
                                            if (UserDataSingleton.getInstance().recordStreamUtil == null) {
                                                UserDataSingleton.getInstance().recordStreamUtil = new RecordStreamUtil(context);
                                                UserDataSingleton.getInstance().recordStreamUtil.isH264 = isH265Encode==0;
                                                UserDataSingleton.getInstance().recordStreamUtil.start();
                                                hasIDR = false; // a new recording starts at the next IDR frame
                                            } else {
                                                UserDataSingleton.getInstance().recordStreamUtil.putRecordData(new StreamData(frameData, streamData));
                                            }
                                        }

                                    } else {

                                        // Done once, on the first video frame: the codec is taken
                                        // from its first NAL header, the listener gets 1 for H.264
                                        // and 0 for H.265, and the static decoder is set up with
                                        // the header's width and height.
                                        if (initVideoDecoder) {
                                            int nUseTCP = 0;
                                            isH265Encode = isH264Encode(streamdatabuf)? 0 : 1;

                                            if(imgListener!=null) {
                                                imgListener.StreamType(isH265Encode==1?0:1);
                                            }

                                            StreamDecoder.InitDecoder(isH265Encode, nUseTCP, streamData.nWidth, streamData.nHeight);
                                            initVideoDecoder = false;
                                        }

                                        decoder_height = streamData.nHeight;
                                        decoder_width = streamData.nWidth;

                                        site--;

                                        byte[] frameData = SocketUtil.getSubByte(streamdatabuf, 0, site);
                                        if (!stop && playing) {

                                            SocketUtil.currentTime("StreamWrite video write to queue");
                                            if (streamData.wMainType == 0x10) {
                                                streamThread.processData(new StreamData(frameData, streamData));
                                                Log.i("开始解码数据的情况->0->nSize","写入的时候字节"+streamData.dwTotalDataSize);

                                            }

                                        }


                                        if (UserDataSingleton.getInstance().recordVideoSwitch) {
                                            if (UserDataSingleton.getInstance().recordStreamUtil == null) {
                                                UserDataSingleton.getInstance().recordStreamUtil = new RecordStreamUtil(context);
                                                UserDataSingleton.getInstance().recordStreamUtil.isH264 = isH265Encode==0;
                                                UserDataSingleton.getInstance().recordStreamUtil.start();
                                                hasIDR = false; // a new recording starts at the next IDR frame
                                            }

                                            // H.264 accepts NAL types 5, 7 and 8, and H.265
                                            // accepts types 19, 32, 33, 34 and 39; after the first
                                            // match, every later video frame is recorded.
                                            if (!hasIDR) {
                                                if (isH265Encode==0)
                                                    hasIDR = isH264IDR(frameData);
                                                else
                                                    hasIDR = isH265IDR(frameData);
                                            }

                                            if (hasIDR) {
                                                UserDataSingleton.getInstance().recordStreamUtil.putRecordData(new StreamData(frameData, streamData));
                                            }
                                        }
                                    }


                                }

                                // frame handled, the next packet starts a new one
                                site = 0;

                            } else {

                                continue;

                            }

                        } else {

                            timeOut++;
                            break;

                        }
                    }

                    // The inner loop ended on a timeout, a read failure or end of video; fewer
                    // than 10 lets the outer loop retry.
                    if (timeOut >= 10) {

                        break;

                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i("解码-解析-finishDecode", "finish");
            try {
                closeThread();
            } catch (IOException e) {

                e.printStackTrace();
            }

            Log.i("解码-解析-finishDecode", Integer.toString(sendResult));

            if (sendResult != 0) {
                if (sendResult == -1) {
                    Log.i("解码-解析-finishDecode", "hasNoVideoData");
                } else {
                    Log.i("解码-解析-finishDecode", "videoDataSerachTimeout");
                }
            }
        }



    }

    /**
     * Asks the server to stop first, with VOD code 1 or a live request with opeType 0, then drops
     * both flags and closes the stream socket; a failed server request is only printed and does
     * not block the local shutdown.
     */
    public void closeRealStream() {
        byte[] sendByte;

        String socketUDID = this.socketUDID;
        if (isVideoStream) {
            try {
                sendCtlVodStreamReq(userId, udid, vodFileIndex, subEquId, vodArea, 1, 1, 1,socketUDID);
            } catch (Exception e) {
                System.out.print(e);
            }

        } else {
            // The live stop request needs the stream socket's local address and port, so it is
            // sent only while the socket exists.
            if (streamSocket != null) {
                opeType = 0;
                sendByte = SocketData.getCmdData(OpenRealStream.WriteXmlStr(userId, subEquId, codecIndex.toString(), streamSocket.getLocalAddress().getHostAddress(), streamSocket.getLocalPort(), socketUDID,opeType,udid),
                        1282, CmdType.EX_CTL_REAL_STREAM_REQ, 1282);
                SingletonSocket.getInstance(client_host, client_port);

                try {
                    SingletonSocket.writeCmd(sendByte);
                    SingletonSocket.readCmdRspResult(CmdType.EX_CTL_REAL_STREAM_RSP);
                } catch (Exception e) {
                    System.out.print(e);
                }
            }
        }
        // Closing the socket below makes the blocking header read in run fail or return -1, so the
        // loop ends and run's finally runs closeThread.
        stop = true;
        playing = false;
        try {
            closeSocket();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // If closing the socket throws, closeThread runs here on the caller's thread as
                // well.
                closeThread();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Takes the NAL header byte after the start code: index 4 when data[3] is 0x01 (four-byte
     * code), otherwise index 3; the whole byte is compared to a fixed set, for example 0x67, whose
     * low five bits are 7, an H.264 SPS.
     */
    private boolean isIdrFrame(byte[] data){
        byte nalu_type;
        if (data[3] == 0x01) {
            nalu_type = data[4];
        } else {
            nalu_type = data[3];
        }
        return (nalu_type == 0x67 || nalu_type == 0x47 || nalu_type == 0x27 || nalu_type == 0x40 || nalu_type == 0x21);
    }

    /**
     * The H.264 types 5, 7 and 8 in the low five bits win first; otherwise H.265 types from bits 1
     * to 6 return false; for example, 0x40 has low bits 0 but H.265 type 32, so it gives false,
     * and any unmatched byte gives true.
     */
    private boolean isH264Encode(byte[] data) {
        byte nalu_type;
        if (data[3] == 0x01) {
            nalu_type = data[4];
        } else {
            nalu_type = data[3];
        }
        int nType = nalu_type & 0x1F;
        if (nType == 0x5 || nType == 0x7 || nType == 0x8)
            return true;
        else
            nType = (nalu_type & 0x7E) >> 1;
        return !(nType == 0x20 || nType == 0x21 || nType == 0x22 || nType == 0x27 || nType == 0x13);
    }

    private boolean isH264IDR(byte[] data) {
        byte nalu_type;
        if (data[3] == 0x01) {
            nalu_type = data[4];
        } else {
            nalu_type = data[3];
        }
        int nType = nalu_type & 0x1F;
        return (nType == 0x5 || nType == 0x7 || nType == 0x8);
    }

    private boolean isH265IDR(byte[] data) {
        byte nalu_type;
        if (data[3] == 0x01)
            nalu_type = data[4];
        else
            nalu_type = data[3];
        int Type = (nalu_type & 0x7E) >> 1;
        return (Type == 0x20 || Type == 0x21 || Type == 0x22 || Type == 0x27 || Type == 0x13);
    }

    /**
     * Acts only on an open, connected socket; it sets stop, shuts both directions, closes it and
     * the shared command connection, and nulls the field, so closeThread's socket step then finds
     * nothing to do.
     */
    private void closeSocket() throws IOException {
        if(streamSocket!=null&&!streamSocket.isClosed()&&streamSocket.isConnected()) {
            Log.d(TAG, "closeSocket");
            initTime = 0;
            stop = true;
            streamSocket.shutdownInput();
            streamSocket.shutdownOutput();
            streamSocket.close();
            streamSocket = null;
            SingletonSocket.close();
            Log.i(TAG,"closeThread->-1");
        }
    }

    /**
     * Runs from run's finally block and possibly from closeRealStream; steps guarded by null
     * checks are done once, while the queue, pixel and bitmap clearing and the self-interrupt run
     * on every call.
     */
    private void closeThread() throws IOException {
        Log.i(TAG, "closeThread-0");
        Log.i(TAG, "closeThread-1");
        if (null != streamThread) {
            // The frame thread is stopped and interrupted; the voice thread below is only told to
            // stop reading.
            streamThread.stopRead();
            streamThread.interrupt();
            streamThread = null;
            Log.i(TAG,"closeThread-2");
        }

        if (null != voiceThread) {
            voiceThread.stopRead();

            voiceThread = null;
            Log.i(TAG,"closeThread-3");
        }

        if (null != inStream) {
            inStream.close();
            inStream = null;
            Log.i(TAG,"closeThread-5");
        }

        if (null != outStream) {
            outStream.close();
            outStream = null;
            Log.i(TAG,"closeThread-6");
        }

        if (null != streamSocket&&!streamSocket.isClosed()) {
            streamSocket.shutdownInput();
            streamSocket.shutdownOutput();
            streamSocket.close();
            streamSocket = null;
            SingletonSocket.close();
            Log.i(TAG,"closeThread-7");
        }

        if (decoder != null) {
            StreamDecoder.UninitDecoder();
            decoder_width = 0;
            decoder_height = 0;
            decoder = null;
            Log.i(TAG,"closeThread-8");
        }
        // Set false rather than true, so this instance does not set the decoder up again if frames
        // arrive later.
        initVideoDecoder = false;
        Log.i(TAG,"closeThread-9");

        queue.clear();
        Util.setOrgetPixel(2, null);
        BitmapSaveList.clearBitmap();


        // When called from run this interrupts the thread itself; from closeRealStream it
        // interrupts run's thread.
        if (!this.isInterrupted()) {
            this.interrupt();
            Log.i(TAG,"closeThread-10"+this);
            Log.i(TAG,"closeThread-10"+this.isInterrupted());
        }
    }

    /**
     * Converts an NV21 frame to a Bitmap by compressing it to JPEG at quality 50 and decoding that
     * again.
     */
    private Bitmap yuv2Bitmap(byte[] yuv, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Rect rect = new Rect(0, 0, width, height);
        YuvImage yuvImage = new YuvImage(yuv, ImageFormat.NV21, width, height, null);
        yuvImage.compressToJpeg(rect, 50, out);
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void linkedQueue() {
        System.out.println("\n\n =======LinkedBlockingQueue====== \n\n");
        // Two core threads, three at most and a 30-second keep-alive; with an unbounded
        // LinkedBlockingQueue, extra tasks wait in the queue instead of starting a third thread.
        executors = new ThreadPoolExecutor(2, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), new RejectHandler());
    }

    /**
     * The local address and port are stored only when optype is 1; it returns -1 only on
     * IOException and 0 otherwise, whatever the response contains.
     */
    public int sendCmdToServer(String localip, int local_port, int optype, int subEquId,
                               String codecIndex, String socketUDID, String userId) {

        try {

            if (optype == 1) {

                local_ipAddress = localip;
                this.local_port = local_port;
            }

            String CtlRealStreamReqStr = OpenRealStream.WriteXmlStr(userId, subEquId, codecIndex, localip, local_port, socketUDID,optype,udid);
            Log.i("EX_CTL_REAL_STREAM_R",CtlRealStreamReqStr);
            byte[] CtlRealStreamReq = SocketData.getCmdData(CtlRealStreamReqStr, 1282, CmdType.EX_CTL_REAL_STREAM_REQ, 1282);
            SingletonSocket.writeCmd(CtlRealStreamReq);
            CmdRspResult RStreamResp = SingletonSocket.readCmdRspResult(CmdType.EX_CTL_REAL_STREAM_RSP);
            Log.i("EX_CTL_REAL_STREAM_RSP",RStreamResp.getContentXML());
        } catch (IOException ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }


    /**
     * Maps nCtlType to an operation name (0 play, 1 stop, 6 pause, 7 seek); other codes keep
     * "play" while the raw code is still sent; it returns 0 only for a non-null response with
     * non-empty XML.
     */
    public int sendCtlVodStreamReq(String userId, String udid, String vodFileIndex, int subEquId, String vodArea, int nCtlType, int playSpeed, long nProgress,String socketUDID) throws IOException {

        byte[] CtlRealStreamReq;
        String operationType = "play";
        switch (nCtlType) {
            case 0:
                operationType = "play";
                break;
            case 1:
                operationType = "stop";
                break;
            case 6:
                operationType = "pause";
                break;
            case 7:
                operationType = "seek";
                break;
            default:
                break;
        }

        CtlRealStreamReq = SocketData.getCmdData(CtlVideoStream.WriteXmlStr(userId, udid, vodFileIndex, subEquId, vodArea, nCtlType, playSpeed, nProgress,socketUDID,operationType), 1294, CmdType.EX_CTL_VOD_STREAM_REQ, 1294);

        int readResult = -1;
        try {
            SingletonSocket.writeCmd(CtlRealStreamReq);
            CmdRspResult CmdVODStreamResp = SingletonSocket.readCmdRspResult(CmdType.EX_CTL_VOD_STREAM_RSP);
            if (CmdVODStreamResp != null) {
                Log.d(TAG, CmdVODStreamResp.getContentXML());
                if (CmdVODStreamResp.getContentXML().length() > 0) {
                    readResult = 0;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return -1;
        }
        return readResult;
    }

    /**
     * Sends pause (6) or play (0) and ignores the result; playing and stop are set regardless, so
     * the read loop resumes or pauses even if the server refused.
     */
    public void pauseVodStreamReq(boolean isPause) throws IOException {

        int nCtlType = isPause?6:0;
        String socketUDID = this.socketUDID;
        sendCtlVodStreamReq(userId, udid, vodFileIndex, subEquId, vodArea, nCtlType, 1, 1,socketUDID);

        playing = !isPause;
        stop = false;

    }

    /**
     * Sends seek (7) at nProgress, and if that succeeds waits one second, then sends play with
     * speed 0 and progress 0; the result is that of the last request sent.
     */
    public int sliderVodStreamReq(long nProgress) throws IOException {


        String socketUDID = this.socketUDID;
        int readResult = sendCtlVodStreamReq(userId, udid, vodFileIndex, subEquId, vodArea, 7, 1, nProgress,socketUDID);
        if (readResult == 0) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            readResult = sendCtlVodStreamReq(userId, udid, vodFileIndex, subEquId, vodArea, 0, 0, 0,socketUDID);
        }

        return readResult;
    }

    /**
     * Pads the platform-encoded string with zeros to maxLength; for example, a 36-byte UUID gives
     * 64 bytes with zeros at indexes 36 to 63, while a string of maxLength bytes or more is
     * returned at full length, not truncated.
     */
    private byte[] getBytes(String str, int maxLength) {

        int subLength = maxLength - str.getBytes().length;

        if (str.getBytes().length < maxLength) {
            byte[] buf = new byte[maxLength];
            System.arraycopy(str.getBytes(), 0, buf, 0, str.getBytes().length);

            for (int i = maxLength - subLength; i < maxLength; i++) {
                buf[i] = (byte) 0;
            }

            return buf;

        } else
            return str.getBytes();

    }
}
