/*
 * Wraps native consent-signing calls in static methods that share error state: each failure path
 * stores text from ErrorResultParse in mErrorInfo, which getErrorInfo returns. UCPIDLibLoad keeps
 * the context and loads the native wrapper. checkCertificateOID reads a certificate's OID and CA
 * code natively and compares them with an asset config, while the two makeUCPIDSignedData
 * overloads parse a JSON array of requests, make two signatures per entry and combine them in
 * makeJsonStringResultSignData. Methods that return strings report failure as a fixed prefix plus
 * the error text instead of throwing.
 */
package com.nortevia.xecure.component;

import android.app.Activity;
import android.content.Context;

import com.hancomwith.xecure.core.UCPIDWrapper;
import com.nortevia.xecure.util.ErrorResultParse;
import com.nortevia.xecure.util.OIDManager;
import com.nortevia.xecure.util.XSLog;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UCPIDLib {
	/**
	 * Last error text; each failure overwrites it and success never clears it, so after a
	 * successful call it may still describe an earlier one.
	 */
	private static String mErrorInfo;
	/**
	 * Kept only for callers through the getter and setter; nothing else here reads it.
	 */
	private static String mUcpidNonceUrlEncodeData;
	private static Context mContext;
	
	public static void UCPIDLibLoad(Context ctx){
		mContext = ctx;
		UCPIDWrapper.load(mContext);
	}
	
	/**
	 * oid and caOrgCode are one-element out-params filled by the native check. Returns the native
	 * code when nonzero, -1 (with the text for 0) when a native library is missing, and otherwise
	 * the compareCertOID result. A result of 1 also records the text for 102.
	 */
	public static int checkCertificateOID(byte[] cert, Activity activity){
		// Stays -1 only on the two missing-library paths; every other return uses a code from a
		// native or compare call.
		int retInt =-1;
			
		String oid[] = new String[1];
		String caOrgCode[] = new String[1];
		int certoid = 0;
		int comparecertoid = 0;
		
		try{
			// oid and caOrgCode are read only when this returns 0.
			certoid = UCPIDWrapper.checkCertificateOID(cert, oid, caOrgCode);
		}catch(UnsatisfiedLinkError e){ 
			XSLog.e("[checkCertificateOID][libXCSAndroid.so load failed.]"); 
			mErrorInfo = ErrorResultParse.errorResultParse(0);
			return retInt;
		}
		
		if(certoid != 0){			
			retInt = certoid;
			mErrorInfo = ErrorResultParse.errorResultParse(certoid);
			return retInt;
		}
		
		// The string returned here is passed as the first argument to compareCertOID.
		String ucpidOidConfigFilePath = OIDManager.loadJSONFromAsset(activity);		
		
		try{
			comparecertoid = OIDManager.compareCertOID(ucpidOidConfigFilePath, oid[0], caOrgCode[0]);
		}catch (UnsatisfiedLinkError e){
			XSLog.e("[compareCertOID][libXCSAndroid.so load failed.]"); 
			mErrorInfo = ErrorResultParse.errorResultParse(0);
			return retInt;
		}
		
		if(comparecertoid == 1){
			mErrorInfo = ErrorResultParse.errorResultParse(102); 
		}
		
		return comparecertoid;
	}
	
	/**
	 * outNonce is filled by the native call; a nonzero code is returned and its text stored.
	 * UnsatisfiedLinkError is not caught here, so a missing library throws to the caller.
	 */
	public static int generateNonce(int nCnt, String[] outNonce){
		int retInt = 0;
		retInt = UCPIDWrapper.generateNonce(nCnt, outNonce);
		if(retInt != 0){
			mErrorInfo = ErrorResultParse.errorResultParse(retInt);
		}
		return retInt;
	}

	public static String getErrorInfo(){
		return mErrorInfo;
	}
	
	public static String getHancomUCPIDModuleVersion(){
		return UCPIDWrapper.getHancomUCPIDModuleVersion();
	}
	
	public static String getUcpidNonceUrlEncodeData() {
		return mUcpidNonceUrlEncodeData;
	}

	public static void setUcpidNonceUrlEncodeData(
			String mUcpidNonceUrlEncodeData) {
		UCPIDLib.mUcpidNonceUrlEncodeData = mUcpidNonceUrlEncodeData;
	}

	/**
	 * Input must be a JSON array of objects, each with orgCode, consentInfo and ucpidRequestInfo;
	 * the last holds userAgreeInfo with five booleans plus userAgreement, ispUrlInfo and
	 * ucpidNonce. A missing object or flag, or a value of the wrong type, throws
	 * NullPointerException or ClassCastException, which is not caught; only a JSON syntax error
	 * becomes error 1001.
	 */
	public static String makeUCPIDSignedData(String ispUcpidInfo, byte[] certData, byte[] priKey, byte[] pri){
		int retInt = 0;
	
		JSONParser parser = new JSONParser();

	    JSONArray ispUcpidInfoArray;

	    String[] orgCode;
	    String[] consentInfoSignedData;
	    String[] ucpidSignedData;
	    
	    String sConsentInfo  = null;
	    String sUserAgreement  = null;
	    String sEncOasisPubKeyInfo  = null;
	    String sUcpidNonce  = null;
	    
	    // consent flags of the current entry
	    char nUserAgreement = 0;
	    
	    HashMap ispUcpidInfoObj = null;
	    JSONObject consentinfoObj = null;

	    try{
	        ispUcpidInfoArray = (JSONArray)parser.parse(ispUcpidInfo);
	        // The three arrays share the entry count, so index i lines up across them when the
	        // result is built.
	        orgCode = new String[ispUcpidInfoArray.size()];
	        consentInfoSignedData = new String[ispUcpidInfoArray.size()];
		    ucpidSignedData = new String[ispUcpidInfoArray.size()];
		    
		    String[] resultTmp = new String[1];
		    
			for(int i=0; i<ispUcpidInfoArray.size(); i++){
		
				ispUcpidInfoObj = (JSONObject)ispUcpidInfoArray.get(i);
		
				orgCode[i] = (String)ispUcpidInfoObj.get("orgCode");
			
				consentinfoObj = (JSONObject)ispUcpidInfoObj.get("consentInfo");
		
				// The consentInfo object is serialized back to a JSON string, and that text is
				// what gets signed.
				sConsentInfo =  consentinfoObj.toJSONString();
			
				// The same variable now holds the request info, which supplies the flags and the
				// three strings below.
				consentinfoObj = (JSONObject)ispUcpidInfoObj.get("ucpidRequestInfo");
			
				HashMap userAgreeInfoObj = (JSONObject)consentinfoObj.get("userAgreeInfo");
			
				// Each flag is unboxed, so an absent flag gives null and a NullPointerException.
				boolean bRealName = (Boolean)userAgreeInfoObj.get("realName");
				boolean bGender = (Boolean)userAgreeInfoObj.get("gender");
				boolean bNationalInfo = (Boolean)userAgreeInfoObj.get("nationalInfo");
				boolean bBirthDate = (Boolean)userAgreeInfoObj.get("birthDate");
				boolean bCi = (Boolean)userAgreeInfoObj.get("ci");
		
				// Bits: realName 0x80, gender 0x40, nationalInfo 0x20, birthDate 0x10, ci 0x08.
				// For example, realName and ci give 0x88. Each entry carries only its own bits.
				nUserAgreement = 0;
				if(bRealName) nUserAgreement |= 0x80;
				if(bGender) nUserAgreement |= 0x40;
				if(bNationalInfo) nUserAgreement |= 0x20;
				if(bBirthDate) nUserAgreement |= 0x10;
				if(bCi) nUserAgreement |= 0x08;
		
				// Each of these is null if its key is absent, and is passed to the native call as
				// is.
				sUserAgreement = (String)consentinfoObj.get("userAgreement");
				sEncOasisPubKeyInfo = (String)consentinfoObj.get("ispUrlInfo");
				sUcpidNonce = (String)consentinfoObj.get("ucpidNonce");
				
				// Signs the consent text; a nonzero code or empty output ends the whole call at
				// once, so signatures made for earlier entries are dropped.
				retInt = UCPIDWrapper.genSignedConsent(certData, priKey, pri, sConsentInfo, resultTmp);
				if(retInt != 0){
					mErrorInfo = ErrorResultParse.errorResultParse(retInt);
					return  "NICEERROR " + mErrorInfo;
				}
				else{
					// Code 101 covers a zero return with no output text.
					if(resultTmp[0] == null || resultTmp[0].length() < 1){
						mErrorInfo = ErrorResultParse.errorResultParse(101);
						return  "NICEERROR " + mErrorInfo;
					}else{
						consentInfoSignedData[i] = resultTmp[0];
					}
				}

				// A fresh array before the second call keeps the consent signature from being
				// taken as its output in the empty check below.
				resultTmp = new String[1];
				// Signs the user agreement with the flag byte built above, the ISP info and the
				// nonce.
				retInt = UCPIDWrapper.ucpidSignDataCMS(certData, priKey, pri, sUserAgreement, nUserAgreement, sEncOasisPubKeyInfo, sUcpidNonce, resultTmp);
				
				if(retInt != 0){
					mErrorInfo = ErrorResultParse.errorResultParse(retInt);
					return  "NICEERROR " + mErrorInfo;
				}
				
				if(resultTmp[0] == null || resultTmp[0].length() < 1){
					mErrorInfo = ErrorResultParse.errorResultParse(101);
					return  "NICEERROR " + mErrorInfo;
				}else{
					ucpidSignedData[i] = resultTmp[0];
				}
			}
		
			// Reached only when every entry produced both signatures; an empty input array gives
			// an empty signedDataList.
			return makeJsonStringResultSignData(orgCode, consentInfoSignedData, ucpidSignedData);
		}catch (ParseException e){
			mErrorInfo = ErrorResultParse.errorResultParse(1001);
			return  "NICEERROR " + mErrorInfo;
	    }	
	}

	/**
	 * Same input rules and flow as the first overload, but both native calls also take passwd and
	 * cipherAlgo. Here a missing native library is caught at each native call and at the result
	 * builder and reported with the text for code 0, as checkCertificateOID does.
	 */
	public static String makeUCPIDSignedData(String ispUcpidInfo, byte[] certData, byte[] priKey, byte[] pri, String passwd, int cipherAlgo){
		int retInt = 0;


		JSONParser parser = new JSONParser();

	    JSONArray ispUcpidInfoArray;

	    String[] orgCode;
	    String[] consentInfoSignedData;
	    String[] ucpidSignedData;
	    
	    String sConsentInfo  = null;
	    String sUserAgreement  = null;
	    String sEncOasisPubKeyInfo  = null;
	    String sUcpidNonce  = null;
	    
	    // consent flags of the current entry
	    char nUserAgreement = 0;
	    
	    HashMap ispUcpidInfoObj = null;
	    JSONObject consentinfoObj = null;

	    try{
	        ispUcpidInfoArray = (JSONArray)parser.parse(ispUcpidInfo);
	        orgCode = new String[ispUcpidInfoArray.size()];
	        consentInfoSignedData = new String[ispUcpidInfoArray.size()];
		    ucpidSignedData = new String[ispUcpidInfoArray.size()];
		    
		    String[] resultTmp = new String[1];
		    
			for(int i=0; i<ispUcpidInfoArray.size(); i++){
		
				ispUcpidInfoObj = (JSONObject)ispUcpidInfoArray.get(i);
		
				orgCode[i] = (String)ispUcpidInfoObj.get("orgCode");
			
				consentinfoObj = (JSONObject)ispUcpidInfoObj.get("consentInfo");
		
				sConsentInfo =  consentinfoObj.toJSONString();
			
				consentinfoObj = (JSONObject)ispUcpidInfoObj.get("ucpidRequestInfo");
			
				HashMap userAgreeInfoObj = (JSONObject)consentinfoObj.get("userAgreeInfo");
			
				boolean bRealName = (Boolean)userAgreeInfoObj.get("realName");
				boolean bGender = (Boolean)userAgreeInfoObj.get("gender");
				boolean bNationalInfo = (Boolean)userAgreeInfoObj.get("nationalInfo");
				boolean bBirthDate = (Boolean)userAgreeInfoObj.get("birthDate");
				boolean bCi = (Boolean)userAgreeInfoObj.get("ci");
		
				// Same bit layout as the other overload; reset first so each entry carries only
				// its own flags.
				nUserAgreement = 0;
				if(bRealName) nUserAgreement |= 0x80;
				if(bGender) nUserAgreement |= 0x40;
				if(bNationalInfo) nUserAgreement |= 0x20;
				if(bBirthDate) nUserAgreement |= 0x10;
				if(bCi) nUserAgreement |= 0x08;
		
				sUserAgreement = (String)consentinfoObj.get("userAgreement");
				sEncOasisPubKeyInfo = (String)consentinfoObj.get("ispUrlInfo");
				sUcpidNonce = (String)consentinfoObj.get("ucpidNonce");
				
				try{
                    retInt = UCPIDWrapper.genEncryptedSignedConsent(certData, priKey, pri, passwd, sConsentInfo, cipherAlgo, resultTmp);
				}catch(UnsatisfiedLinkError e){
					XSLog.e("[compareCertOID][libXCSAndroid.so load failed.]");
					// Code 0 selects the same text used for a missing library in
					// checkCertificateOID.
					retInt = 0;
					mErrorInfo = ErrorResultParse.errorResultParse(retInt);
					return  "NICEERROR " + mErrorInfo;
				}

				if(retInt != 0){
					mErrorInfo = ErrorResultParse.errorResultParse(retInt);
					return  "NICEERROR " + mErrorInfo;
				}
				else{
					if(resultTmp[0] == null || resultTmp[0].length() < 1){
						mErrorInfo = ErrorResultParse.errorResultParse(101);
						return  "NICEERROR " + mErrorInfo;
					}else{
						consentInfoSignedData[i] = resultTmp[0];
					}
				}

				// Fresh out-array, for the same reason as in the other overload.
				resultTmp = new String[1];
				try{
                    retInt = UCPIDWrapper.ucpidEncryptedSignDataCMS(certData, priKey, pri, passwd, sUserAgreement, nUserAgreement, sEncOasisPubKeyInfo, sUcpidNonce, cipherAlgo, resultTmp);
				}catch(UnsatisfiedLinkError e){
					XSLog.e("[compareCertOID][libXCSAndroid.so load failed.]");
					retInt = 0;
					mErrorInfo = ErrorResultParse.errorResultParse(retInt);
					return  "NICEERROR " + mErrorInfo;
				}
				
				if(retInt != 0){
					mErrorInfo = ErrorResultParse.errorResultParse(retInt);
					return  "NICEERROR " + mErrorInfo;
				}
				
				if(resultTmp[0] == null || resultTmp[0].length() < 1){
					mErrorInfo = ErrorResultParse.errorResultParse(101);
					return  "NICEERROR " + mErrorInfo;
				}else{
					ucpidSignedData[i] = resultTmp[0];
				}
			}
			try{
				return makeJsonStringResultSignData(orgCode, consentInfoSignedData, ucpidSignedData);
			}catch (UnsatisfiedLinkError e){
				XSLog.e("[compareCertOID][libXCSAndroid.so load failed.]");
				retInt = 0;
				mErrorInfo = ErrorResultParse.errorResultParse(retInt);
				return  "NICEERROR " + mErrorInfo;
			}
		}catch (ParseException e){
			mErrorInfo = ErrorResultParse.errorResultParse(1001);
			return  "NICEERROR " + mErrorInfo;
	    }	
	}

	/**
	 * Builds an object with signedDataList, one element per entry holding orgCode,
	 * signedPersonInfoReq from ucpidSignedData and signedConsent from the second argument, plus
	 * caOrg. For one entry with orgCode A, consent signature S1 and request signature S2 the
	 * element is orgCode A, signedPersonInfoReq S2, signedConsent S1. The other two arrays must be
	 * at least as long as orgCode, and key order follows the underlying HashMap.
	 */
	private static String makeJsonStringResultSignData(String[] orgCode, String[] sConsentInfo, String[] ucpidSignedData) {
		
		HashMap signDataList = new JSONObject();
		JSONObject result = new JSONObject();
		HashMap signDataIspObjectList = null;
		
		JSONArray ja = new JSONArray();
		
		String sCaOrg = "";
		
		try{
			for(int i=0; i<orgCode.length; i++){
				signDataIspObjectList = new JSONObject();
				signDataIspObjectList.put("orgCode", orgCode[i]);
				signDataIspObjectList.put("signedPersonInfoReq", ucpidSignedData[i]);
				signDataIspObjectList.put("signedConsent", sConsentInfo[i]);
				
				ja.add(signDataIspObjectList);
			}
			
			// Taken from OIDManager's state rather than from the arguments.
			sCaOrg = OIDManager.getCaOrg();
			
			result.put("signedDataList", ja);
			result.put("caOrg", sCaOrg);
			
			return  result.toJSONString();
		}catch(Exception e){ 
			mErrorInfo = ErrorResultParse.errorResultParse(1002);
			return  "NICEERROR " + mErrorInfo;
		}
	}
}
