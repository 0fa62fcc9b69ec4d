/*
 * Keeps process-wide playback and recording settings in one instance; both switches start off and
 * the recorder helper starts null.
 */
package socket;

import Record.RecordStreamUtil;

public class UserDataSingleton {
	
	/**
	 * The holder class is initialized on the first getInstance call, and the JVM runs that
	 * initialization once.
	 */
	private static class SingletonHolder{
		private static final UserDataSingleton sInstance = new UserDataSingleton();
	}

	public boolean voiceSwitch; /** 语音开关 */
	public boolean recordVideoSwitch; /** 视频存储开关  */
  public RecordStreamUtil recordStreamUtil; // 录像数据存储工具

	private UserDataSingleton() {
		super();
		voiceSwitch = false;/* 初始化时，语音默认关闭的 */
		recordVideoSwitch = false;/* 视频刚开始不录制的 */
    recordStreamUtil=null;
	}

	public static UserDataSingleton getInstance() {
		return SingletonHolder.sInstance;
	}
}
