/*
 * Waits until the shared record switch turns off, then stops the shared RecordStreamUtil on API
 * level N and above and clears the shared reference in every case.
 */
package Record;

import android.os.Build;

import socket.UserDataSingleton;

public class RecordVideoFile implements Runnable {


    @Override
    public void run() {
        // 等待录像开关关闭
        while(UserDataSingleton.getInstance().recordVideoSwitch)
        {

        }
        if(UserDataSingleton.getInstance().recordStreamUtil != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                UserDataSingleton.getInstance().recordStreamUtil.stop();
            UserDataSingleton.getInstance().recordStreamUtil = null;
        }
    }
}
