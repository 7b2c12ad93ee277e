package com.example.xingtai110;

import com.example.xingtai110.bean.UserBean;

public class Constans 
{
	public static final boolean DEBUG = true;
	/**
	 * Logged-in user shared by all screens; MainActivity treats null as not logged in, so it
	 * refuses the report page and the department link.
	 */
	public static UserBean mUserBean = null;
	public static String IMEI;
	public static final String SYS_USERID = "sys";
	// the server's address: the system property xingtai110.host, else the address the app names
	public static final String URL_WEB_CHAT = System.getProperty("xingtai110.host", "203.0.113.10");
	
	/**
	 * Built when the class loads, so the host property must be set before anything first reads
	 * Constans; later changes to it have no effect.
	 */
	public static final String URL_WEB = "http://" + URL_WEB_CHAT + ":82/";
	public static final String URL_WEB_PHONE = URL_WEB;
	public static final String URL_WEB_USER = URL_WEB + "user/";
	public static final String URL_LOGIN = URL_WEB_USER + "login.php";
	public static final String URL_REGISTER = URL_WEB_USER + "register.php";
	public static final String URL_CHANGEPWD = URL_WEB_USER + "changepwd.php";
	public static final String URL_VER = URL_WEB_USER + "verification.php";
	public static final String URL_CHECKVERSION = URL_WEB_USER + "xingtai110.json";
	
	public static final String URL_WEB_REPORT = URL_WEB + "report/";
	public static final String URL_REPORT_SQL = URL_WEB_REPORT + "report_sql.php";
	public static final String URL_REPORT_RECEIVE = URL_WEB_REPORT + "receive_file.php";
	
	public static final String URL_WEB_HOME_INFO = URL_WEB_PHONE + "index.php?s=/yujingyufangfan.html";
	public static final String URL_WEB_HOME_ALARM = URL_WEB_PHONE + "index.php?s=/jubaojiangli.html";
	public static final String URL_WEB_HOME_HUNTING_VIDEO = URL_WEB_PHONE + "index.php?s=/shipinzhuiji.html";
	public static final String URL_WEB_HOME_POLICE_REPORT = URL_WEB_PHONE + "index.php?s=/jingwugongkai.html";
	public static final String URL_WEB_HOME_CONTACT = URL_WEB_PHONE + "index.php?s=/bianminliandong.html";
	public static final String IMG_DIR = "";
	
}
