/*
 * Integer command codes for a request/response protocol, grouped into hex blocks by function.
 * Every response code is its request code plus one, and no two constants share a value. The
 * trailing comments mark which messages carry XML bodies.
 */
package socket;

public class CmdType {
	/**
	 * Account codes sit in the 0x100 block: login, logout and user registration, with password
	 * recovery further down at 0x112.
	 */
	public static final int EX_LOGIN_REQ       = 0x00000100;                      // 登录请求 //XML
	public static final int EX_LOGIN_RSP       = 0x00000101;                      // 登录应答 //XML

	public static final int EX_LOGOUT_REQ      = 0x00000102;                      // 登出请求 //XML
	public static final int EX_LOGOUT_RSP      = 0x00000103;                      // 登出应答 //XML

	public static final int EX_ADD_USER_REQ     = 0x00000108;                     // 注册请求 //XML
	public static final int EX_ADD_USER_RSP     = 0x00000109;                     // 注册应答 //XML
	
	/**
	 * Device catalog and main and sub device codes use the 0x200 block, and the odd values are the
	 * replies.
	 */
	public static final int EX_GET_EQU_CATALOG_REQ = 0x00000202;               //获取设备列表请求。  XML
	public static final int EX_GET_EQU_CATALOG_RSP = 0x00000203;               //设备列表应答。XML
	
	public static final int EX_GET_MAIN_EQU_REQ= 0x00000206;                   //获取主设备信息请求。   XML
	public static final int EX_GET_MAIN_EQU_RSP= 0x00000207;                   //主设备信息应答。 XML
	
	public static final int EX_SET_MAIN_EQU_REQ=0x00000208;                    //设置主设备信息请求。    XML
	public static final int EX_SET_MAIN_EQU_RSP=0x00000209;                    //设置主设备信息应答。 XML
	
	public static final int EX_GET_SUB_EQU_REQ=0x0000020c;                    //获取子设备信息请求。   XML
	public static final int EX_GET_SUB_EQU_RSP=0x0000020d;                    //子设备信息应答。XML
	
	/**
	 * Live stream codes open the 0x500 block, which the recorded-video query, download and
	 * playback codes below also use.
	 */
	public static final int EX_GET_REAL_STREAM_INFO_REQ=0x00000500;            //获取通道请求。  XML
	public static final int EX_GET_REAL_STREAM_INFO_RSP=0x00000501;            //获取通道应答。   XML
	
	public static final int EX_CTL_REAL_STREAM_REQ=0x00000502;                 //打开、停止通道请求。  XML
	public static final int EX_CTL_REAL_STREAM_RSP=0x00000503;                 //打开、停止通道应答。  XML
	
	/**
	 * PTZ move, zoom and focus share the 0x300 block. PtzMoveCmd uses the move and zoom request
	 * codes as the exclusive upper bound of its random Cache attribute, so changing these values
	 * changes that range.
	 */
	public static final int EX_CTL_PTZ_MOVE_REQ = 0x00000308;                  //设备移动请求信息。   XML
	public static final int EX_CTL_PTZ_MOVE_RSP = 0x00000309;                  //设备移动通知信息。XML


	//录像查询
	public static final int  EX_QUERY_VOD_UNIT_REQ =0x0000050a;                 //录像查询请求。  XML
	public static final int EX_QUERY_VOD_UNIT_RSP =0x0000050b;                 //录像查询应答。  XML

	//录像下载
	public static final int  EX_DOWNLOAD_VOD_UNIT_REQ =0x00000518;                 //录像下载请求。  XML
	public static final int EX_DOWNLOAD_VOD_UNIT_RSP =0x00000519;                 //录像下载应答。  XML
	
	/**
	 * Camera (IPC) codes use the 0x2000 block: login, info and registration at 0x2001 to 0x2006,
	 * and search after them at 0x2007.
	 */
	public static final int EX_SEARCH_IPC_REQ  =0x00002007;
	public static final int EX_SEARCH_IPC_RSP  =0x00002008;

	public static final int EX_IPC_LOGIN_REQ =0x00002001;//ipc登录请求
	public static final int EX_IPC_LOGIN_RSP =0x00002002;//ipc登录应答

	public static final int EX_SET_IPC_INFO_REQ =0x00002003;//设置ipc信息请求
	public static final int EX_SET_IPC_INFO_RSP =0x00002004;//设置ipc信息应答

	public static final int EX_SET_IPC_TO_SERVER_REQ =0x00002005;//注册ipc到主板请求
	public static final int EX_SET_IPC_TO_SERVER_RSP =0x00002006;//注册ipc到主板应答
	
	public static final int EX_FIND_PASSWORD_REQ =0x00000112;//找回密码请求 
	public static final int EX_FIND_PASSWORD_RSP =0x00000113;//找回密码应答
	//PTZ控制命令
	public static final int EX_CTL_PTZ_FOCUS_REQ=0x0000030c;
	/**
	 * The uppercase 0X prefix is the same Java hex literal as 0x.
	 */
	public static final int EX_CTL_PTZ_FOCUS_RSP=0X0000030D;

	//PTZ控制命令
	public static final int EX_CTL_PTZ_ZOOM_REQ=0x0000030a;
	public static final int EX_CTL_PTZ_ZOOM_RSP=0X0000030b;
	


	/**
	 * Playback stream parameter and control codes follow the recorded-video codes in the 0x500
	 * block.
	 */
	public static final int EX_GET_VOD_STREAM_PARA_REQ =0x0000050c;            //点播码流接口。  XML
	public static final int EX_GET_VOD_STREAM_PARA_RSP =0x0000050d;            //点播码流接口应答。  XML

	//控制点播码流
	public static final int EX_CTL_VOD_STREAM_REQ =0x0000050e;
	public static final int EX_CTL_VOD_STREAM_RSP =0x0000050f;


}
