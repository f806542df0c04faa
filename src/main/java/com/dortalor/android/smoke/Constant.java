/*
 * Holds fixed settings: a web root address and debug flags, XMPP push-server hosts and ports in
 * local, development and default forms, and a database file name.
 */
package com.dortalor.android.smoke;

public class Constant {

	// Web
	public static final boolean LOCAL_SERVER = true;
	public static final String DEBUG_WEB_ROOT_URL = "http://localhost:8080/mobile/app.shtml";
	public static final boolean DEBUG = false;

	// XMPP server
	public static class XMPP {
		public static final String API_KEY = "1234567890";
		public static final String HOST_LOCAL = "192.168.1.124";
		public static final String HOST_DEV = "beta.pushserver.example";
		/**
		 * HOST and HOST_DEV hold the same value here.
		 */
		public static final String HOST = "beta.pushserver.example";

		/**
		 * Ports are strings, so any caller needing a number must parse them.
		 */
		public static final String PORT_LOCAL = "52283";
		public static final String PORT_DEV = "52281";
		public static final String PORT = "52280";
	}

	public static final String DBNAME = "ltws.db";
}
