/*
 * Keeps one process-wide TCP socket, opened on the first successful getInstance call. Later calls
 * return that socket whatever address they pass, and a failed connect returns null and leaves the
 * field unset, so the next call tries again.
 */
package socket;

import java.net.Socket;
import java.net.SocketTimeoutException;

public class ConfigCameraSocket {
	private static Socket socket;
	private ConfigCameraSocket(){};
	public synchronized static Socket getInstance(String serverIp,int serverPort){
		try {
		if (socket == null) {
			socket = new Socket(serverIp, serverPort);
		}} catch (SocketTimeoutException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
		return socket;
	}
}
