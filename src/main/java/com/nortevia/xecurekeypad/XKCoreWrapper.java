/*
 * Collects the index strings of pressed keys for one keypad session and turns them into output
 * through XKCoreWrapperToJni. putIndex, deleteIndex and clearIndex edit an ordered list.
 * getEncryptedData, getUnpackedData and getpackedData join that list with commas, then either pass
 * it to native code with the session ID or return it as it is. makeIndexE2E parses a native reply
 * into the E2E session ID, token and time that the E2E getters return, and refresh flags set by
 * callers decide what isExistSessionID reports.
 */
package com.nortevia.xecurekeypad;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class XKCoreWrapper {
	private int mE2ESessionTime	= 0;
	/**
	 * Key indexes in press order; the join methods keep this order.
	 */
	private ArrayList<String> mInputIndexArray	= null;
	private String mE2ESessionID = null;
	private String mE2EToken = null;
	private String mSessionID = null;
	private boolean mUseRefresh	= false;
	private boolean mUseSessionRefresh = false;
	private boolean mUseSessionTimeRefresh = false;
	private XKCoreWrapperToJni mCoreWrapperToJni = null;

	public XKCoreWrapper(String sessionID)
	{
		this.mSessionID	= sessionID;
		mInputIndexArray		= new ArrayList<String>();
		mCoreWrapperToJni		= new XKCoreWrapperToJni();
	}

	public void clearIndex()
	{
		mInputIndexArray.clear();
	}
	
	public void deleteIndex()
	{
		int	indexCount	= getIndexCount();
		if (indexCount > 0) {
			// Removes only the newest index and does nothing when the list is empty.
			mInputIndexArray.remove(indexCount-1);
		}
	}

	public String getE2ESessionID()
	{
		return mE2ESessionID;
	}
	
	public int getE2ESessionTime()
	{
		return mE2ESessionTime;
	}
	
	public String getE2EToken()
	{
		return mE2EToken;
	}
	
	public String getEncryptedData(byte[] key)
	{
		// Joins the indexes with commas, so "3", "17", "5" becomes "3,17,5", and an empty list
		// gives an empty string.
		StringBuffer sb = new StringBuffer();
		int indexCount = mInputIndexArray.size();
		for (int i=0; i<indexCount; i++) {
			sb.append(mInputIndexArray.get(i));
			if (i+1 < indexCount) {
				sb.append(",");
			}
		}

		String encryptedData = mCoreWrapperToJni.getEncryptedData(this.mSessionID, sb.toString(), key);
		// A null from the native call comes back as an empty string, so callers never get null
		// here.
		if (encryptedData == null) {
			encryptedData = new String();
		}

		return encryptedData;
	}
	
	public String getIndex()
	{
		return mCoreWrapperToJni.getIndex(this.mSessionID);
	}
	
	public int getIndexCount()
	{
		return mInputIndexArray.size();
	}
	
	public String getIndexE2E()
	{
		return mCoreWrapperToJni.getIndexE2E(this.mE2ESessionID);
	}
	
	public String getIndexText(int type)
	{
		String typeName	= getKeypadType(type);
		return mCoreWrapperToJni.getIndexText(typeName);
	}
	
	public String getUnpackedData()
	{
		StringBuffer sb = new StringBuffer();
		int indexCount = mInputIndexArray.size();
		for (int i=0; i<indexCount; i++) {
			sb.append(mInputIndexArray.get(i));
			if (i+1 < indexCount) {
				sb.append(",");
			}
		}

		String unpackedData = mCoreWrapperToJni.getUnpackedData(this.mSessionID, sb.toString());
		if (unpackedData == null) {
			unpackedData = new String();
		}

		return unpackedData;
	}
		
	public String getpackedData()
	{
		StringBuffer sb = new StringBuffer();
		int indexCount = mInputIndexArray.size();
		for (int i=0; i<indexCount; i++) {
			sb.append(mInputIndexArray.get(i));
			if (i+1 < indexCount) {
				sb.append(",");
			}
		}

		return sb.toString();
	}

	public boolean isExistSessionID()
	{
		boolean result = false;
		// The result is true only when neither refresh flag is set, and that case also clears the
		// session-time flag; mUseRefresh is reset on every call, while mUseSessionRefresh stays as
		// the caller set it.
		if ((!mUseRefresh) && (!mUseSessionRefresh)) {
			mUseSessionTimeRefresh = false;
		} else { 
			mUseSessionTimeRefresh = true;
			result = true;
		}
		
		mUseRefresh = false;
		return (!result);
	}	
	
	public String makeIndex(int type)
	{
		return mCoreWrapperToJni.makeIndex(this.mSessionID, getKeypadType(type));
	}
	
	public String makeIndexE2E(int type, String sessionID)
	{
		String result = "";
		// The native reply is split on "|" into session ID, result, token and session time, in
		// that order.
		String strE2E = mCoreWrapperToJni.makeIndexE2E(getKeypadType(type), sessionID);
		
		try { 
			// A null reply throws NullPointerException when the tokenizer is built, before any
			// field changes, so the method returns an empty string and the E2E fields keep their
			// old values.
			StringTokenizer st = new StringTokenizer(strE2E, "|");

			mE2ESessionID = st.nextToken();
			// 세션 아이디를 8자리가 되도록 앞쪽을 0으로 채움
			int padCount = 8 - mE2ESessionID.length();
			String padding = "";
			for ( int i = 0; i < padCount; i++) {
				padding = padding + "0";
			}
			// Pads shorter IDs on the left to eight digits, so "1234" becomes "00001234"; an ID
			// longer than eight gets a negative padCount and no padding.
			if ( mE2ESessionID.length() != 8) {
				mE2ESessionID = padding + mE2ESessionID;
			}

			result	= st.nextToken();
			
			mE2EToken = st.nextToken();
			mE2ESessionTime = Integer.parseInt(st.nextToken());
		} catch (NullPointerException e) {
			result = "";
		}
		
		return result;
	}	

	public void putIndex(String index)
	{
		mInputIndexArray.add(index);
	}
	
	public void setUseRefresh(boolean useRefresh)
	{
		mUseRefresh = useRefresh;
	}
	
	public void setUseSessionRefresh(boolean useSessionRefresh)
	{
		mUseSessionRefresh	= useSessionRefresh;
	}

	public boolean useSessionTimeRefresh()
	{
		return mUseSessionTimeRefresh;
	}
	
	private String getKeypadType(int type)
	{
		String keypadType = XKConstants.XKKeypadType.QWERTY;
		// Type 1 maps to QWERTY and 0 to NUMBER; any other value falls back to QWERTY.
		switch (type) {
		case XKConstants.XKKeypadType.XKKeypadTypeQwerty:
			keypadType = XKConstants.XKKeypadType.QWERTY;
			break;
		case XKConstants.XKKeypadType.XKKeypadTypeNumber:
			keypadType = XKConstants.XKKeypadType.NUMBER;
			break;
		default:
			keypadType = XKConstants.XKKeypadType.QWERTY;
			break;
		}
		
		return keypadType;
	}
}
