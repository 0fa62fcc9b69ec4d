/*
 * Declares the lifecycle shared by recorders: start, stop, a recording check and release.
 */
package Record;

/**
 * DESC 生成视频帮助类
 */

public abstract class BaseRecordStream {


    public abstract void start();
    public abstract void stop();
    public abstract boolean isRecord();
    public abstract void release();
}
