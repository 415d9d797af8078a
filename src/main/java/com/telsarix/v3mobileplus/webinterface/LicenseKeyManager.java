/*
 * Builds an encrypted license token. The plain key gets a fixed text prefix and is encrypted with
 * TelsaRixSecuritySeed, keyed by a minute-precision time string plus a fixed suffix. The result is
 * returned as a decimal number string. Callers obtain the time string from
 * getTimeValueForGettingEncLicenseKey and pass it in, because the receiver needs that same value.
 */
package com.telsarix.v3mobileplus.webinterface;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseKeyManager
{
	private LicenseKeyManager()
	{
		
	}
	
	public static LicenseKeyManager getInstance()
	{
		return LazyHolder.getInstance();
	}
	
    /**
     * 라이선스 키를 암호화하여 반환한다.
     * 
     * @param _strLicenseKey - plain text 라이선스 키
     * @param _strTimeValue - 암호화 처리를 위한 현재 시간 ( getTimeValueForGettingEncLicenseKey() 형식 )
     * @return - 암호화 라이선스 키, exception 발생 시 null
     */
    public String getEncLicenseKey( String _strLicenseKey, String _strTimeValue )
    {
    	String strRetVal = null;  //return value
    	try
    	{
            String strEncLicense = "V3Mobile+ for Transaction AUTHKEY:" + _strLicenseKey;
            byte[] byDecLicenseKey = strEncLicense.getBytes();
            byte[] byDecLicenseKey2 = new TelsaRixSecuritySeed( _strTimeValue + "KEY_PASSWORD_PLACEHOLDER" ).encrypt( byDecLicenseKey );
            // BigInteger reads the bytes as a signed two's-complement number, so a first byte of
            // 0x80 or above gives a negative decimal string.
            strRetVal = new BigInteger( byDecLicenseKey2 ).toString();
    	}catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    	
    	return strRetVal;
    }
    

    /**
     * 라이선스 키를 암호화 하기 위한 타임 값. 현재 시간을 기준으로 얻는다 
     * @return 현재 시간을  ( yyyy-MM-dd-HH:mm ) 형식으로 생성해서 반환, exception 발생 시 null 반환
     */
    public String getTimeValueForGettingEncLicenseKey()
    {
    	String strRetVal = null;  //return value
    	try
    	{
            // The time uses the default time zone at minute precision, so two calls within the
            // same minute return equal strings.
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd-HH:mm", Locale.KOREA );
            Date timeNow = new Date();
            strRetVal = formatter.format( timeNow );

    	}catch( Exception e )
    	{
    		e.printStackTrace();
    	}
    	
    	return strRetVal;
    }    
    
	/**
	 * Holder idiom: INSTANCE is created once, when the first getInstance call initializes this
	 * class.
	 */
	public static class LazyHolder {
		// LicenseKeyManager의 싱글턴 객체를 생성한다.
		private static final LicenseKeyManager INSTANCE = new LicenseKeyManager();

		private LazyHolder() {
		}

		public static LicenseKeyManager getInstance() {
			return INSTANCE;
		}
	}
}
