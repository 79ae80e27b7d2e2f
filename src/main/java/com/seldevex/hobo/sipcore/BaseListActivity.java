/*
 * Base activity for screens that fetch XML from a server or post form data to it. Authenticated
 * calls send a Basic Authorization header built from one static login token. SetLoginToken must be
 * called first, or these calls throw. The first authenticated fetch keeps the server's cookies and
 * marks the activity connected, and later fetches resend those cookies. Subclasses implement
 * UpdateList, and the updating flag is only stored here for them to set and read.
 */
package com.seldevex.hobo.sipcore;

import android.app.Activity;
import android.os.Bundle;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public abstract class BaseListActivity extends Activity{

	/**
	 * Static, so a single token set once serves every subclass instance; it is sent after "Basic "
	 * as given.
	 */
	private static String mLoginToken = null;
	
    private boolean mIsUpdating = false;
    private boolean mIsConnectAlive = false;
    /**
     * Cookies returned by the first authenticated fetch; reused on every later fetch while
     * IsConnected is true.
     */
    private Map<String, String> mCookies = null;
    
    
	public BaseListActivity(){		
	}
	
	public static void SetLoginToken(String strUsrPwd){
		mLoginToken = strUsrPwd;
	}
	
	abstract public void UpdateList();
	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
	}
	
	public boolean IsListUpdating(){
		return mIsUpdating;
	}
	
	public void SetNoListUpdating(){
		mIsUpdating = false;
	}
	
	public void SetListUpdating(){
		mIsUpdating = true;
	}
	
	public boolean IsConnected(){
		return mIsConnectAlive;
	}
	
	public void SetConnected(){
		mIsConnectAlive = true;
	}
	public void SetDisconnected(){
		mIsConnectAlive = false;
	}
	
	
	private void CheckLoginToken() throws Exception {
		if (mLoginToken == null) {
			throw new Exception("Null login token");
		}
	}
	
	public Document AuthConnectToSrvAndFetchXML(String strURL) throws Exception {
		Document xmlDoc;

		CheckLoginToken();

		// Once connected, the fetch reuses stored cookies and fails if no reply arrives within
		// 3000 ms; the first fetch instead ignores HTTP error statuses and still parses the body.
		if (IsConnected()) {
			xmlDoc = Jsoup.connect(strURL)
					.header("Authorization", "Basic " + mLoginToken)
					.cookies(mCookies).timeout(3000).post();
		} else {

			Connection.Response res = Jsoup
					.connect(strURL)
					.header("Authorization", "Basic " + mLoginToken)
					.method(Connection.Method.POST).ignoreHttpErrors(true)
					.execute();

			mCookies = res.cookies();
			xmlDoc = res.parse();

			// Set only after the cookies are stored, so the connected branch always has the
			// cookies from this first reply.
			SetConnected();
		}

		return xmlDoc;
	}

	
	public Document UnAuthConnectToSrvAndFetchXML(String strURL)
			throws Exception {
		Document xmlDoc = null;

		URL url = new URL(strURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Read timeout 3 s and connect timeout 5 s; an empty Accept-Encoding header asks the
		// server not to compress the body.
		conn.setReadTimeout(3000); //milliseconds
		conn.setRequestProperty("Accept-Encoding", "");
		conn.setConnectTimeout(5000); // milliseconds
		conn.setRequestMethod("GET");
		try {
			InputStream is = conn.getInputStream(); // 返回输入流
			// 加载xml数据
			xmlDoc = Jsoup.parse(is, null, strURL, Parser.xmlParser());
			is.close();
		} finally {
			conn.disconnect();
		}

		return xmlDoc;
	}

	/**
	 * keyvalues alternate key and value, e.g. "a","1","b","2", sent as POST form fields; the reply
	 * is discarded.
	 */
	public void AuthConnectToSrvAndSetData(String strURL, String... keyvalues) throws Exception {
		CheckLoginToken();
		Jsoup.connect(strURL)
				.header("Authorization", "Basic " + mLoginToken)
				.data(keyvalues)
				.method(Connection.Method.POST).execute();
	}
	
	public void UnAuthConnectToSrvAndSetData(String strURL, String... keyvalues)
			throws Exception {
		Jsoup.connect(strURL).data(keyvalues)
				.method(Connection.Method.POST).execute();
	}
	
	
}
