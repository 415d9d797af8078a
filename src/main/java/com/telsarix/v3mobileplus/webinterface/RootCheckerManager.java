/*
 * Checks and decrypts result JSON of the form {VR, item, CV}, where the item key is RC, TI or DI.
 * getDataResult first rejects a caller timestamp it cannot parse (-14) or one older than the
 * expire window (-6), and only then parses the JSON. If VR holds one of the pass-through codes,
 * the input object is returned. Otherwise VR and the item are each Base64-decoded, decrypted with
 * the key selected by CV, and checked against the same window using the time embedded after ';'.
 * The decrypted VR is mapped by getVerifyResult and a new JSON object is built with the same CV.
 * getEncString is the encrypting counterpart and uses the same key table.
 */
package com.telsarix.v3mobileplus.webinterface;

import com.telsarix.v3mobileplus.interfaces.parser.Base64;
import com.telsarix.v3mobileplus.interfaces.parser.json.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class RootCheckerManager {
    /**
     * These are JSON key names shared by the input and every result object; each public method
     * chooses which item key applies.
     */
    private final String ITEM_VR = "VR";
    private final String ITEM_RC = "RC";
    private final String ITEM_TI = "TI";
    private final String ITEM_DI = "DI";
    private final String ITEM_CV = "CV";

    /**
     * Maps a key version (the CV value) to a Base64 key string; decrypting with a CV that is not
     * present here yields -5.
     */
    private ConcurrentHashMap<Integer, String> mKeySetMap = new ConcurrentHashMap<>();

    private RootCheckerManager() {
        // Only version 1 is registered, which matches what getCryptoKeyVersion returns.
        mKeySetMap.put(1, "SzJ4YVJTbUQvOzJFRW03RQ");
    }

    public static RootCheckerManager getInstance() {
        return LazyHolder.getInstance();
    }

    /**
     * 해당 모듈에서 사용할 암호화 key 버전을 리턴한다.
     * 
     * @return 암호화 key 버전
     */
    public int getCryptoKeyVersion() {
        return 1;
    }

    /**
     * 루팅 체커 결과를 json 포맷으로 줌.
     * 
     * json 결과에 대한 예외 케이스
     * VR = -6, RC = -6, CV = -1 : timeout 에러
     * VR = -14, RC = -14, CV = -1 : 타임스탬프 에러
     * VR = -4, RC = -4, CV = -1 : json 파싱 에러
     * VR 이 검증 오류 코드인 경우 입력 json 을 그대로 리턴한다.
     * 
     * @param _strEncData encryption json data
     * @param _strTimeStamp 타임 스탬프 (yyyy-MM-dd-HH:mm)
     * @param _nExpireTime expire time, 분 단위 (1~1440, 그 외에는 60분)
     * @return 결과 json 문자열
     */
    public String getRootCheckerResult(String _strEncData, String _strTimeStamp, int _nExpireTime) {
        return getDataResult(ITEM_RC, _strEncData, _strTimeStamp, _nExpireTime);
    }

    /**
     * 위협 앱 검사 결과를 json 포맷으로 줌.
     * 
     * json 결과에 대한 예외 케이스
     * VR = -6, TI = -6, CV = -1 : timeout 에러
     * VR = -14, TI = -14, CV = -1 : 타임스탬프 에러
     * VR = -4, TI = -4, CV = -1 : json 파싱 에러
     * VR 이 검증 오류 코드인 경우 입력 json 을 그대로 리턴한다.
     * 
     * @param _strEncData encryption json data
     * @param _strTimeStamp 타임 스탬프 (yyyy-MM-dd-HH:mm)
     * @param _nExpireTime expire time, 분 단위 (1~1440, 그 외에는 60분)
     * @return 결과 json 문자열
     */
    public String getThreatAppResult(String _strEncData, String _strTimeStamp, int _nExpireTime) {
        return getDataResult(ITEM_TI, _strEncData, _strTimeStamp, _nExpireTime);
    }

    /**
     * V3Mobile 에서 획득한 Device ID 값을 json 포맷으로 줌.
     * 
     * json 결과에 대한 예외 케이스
     * VR = -6, DI = -6, CV = -1 : timeout 에러
     * VR = -14, DI = -14, CV = -1 : 타임스탬프 에러
     * VR = -4, DI = -4, CV = -1 : json 파싱 에러
     * VR 이 검증 오류 코드인 경우 입력 json 을 그대로 리턴한다.
     *
     * @param _strEncData encryption json data
     * @param _strTimeStamp 타임 스탬프 (yyyy-MM-dd-HH:mm)
     * @param _nExpireTime expire time, 분 단위 (1~1440, 그 외에는 60분)
     * @return 결과 json 문자열
     */
    public String getDeviceId(String _strEncData, String _strTimeStamp, int _nExpireTime) {
        return getDataResult(ITEM_DI, _strEncData, _strTimeStamp, _nExpireTime);
    }

    /**
     * Encrypt the given string with the crypto key of the given version.
     *
     * @param _data input string for encryption
     * @param _nCryptoKeyVer version of crypto key, get from getCryptoKeyVersion()
     * @return Encryption data, "-1" if the key version is unknown, "-2" on exception
     */
    public String getEncString(String _data, int _nCryptoKeyVer) {
        String result = "";
        try {
            String tempKeyString = mKeySetMap.get(_nCryptoKeyVer);
            if (tempKeyString != null) {
                // 2 : NO_WRAP
                byte[] tempKey = Base64.decode(tempKeyString, 2);
                TelsaRixSecuritySeed seedKeyBuilder = new TelsaRixSecuritySeed(new String(tempKey));
                // The plaintext is encrypted exactly as given. decItemAndCheckTime expects
                // value;yyyy-MM-dd-HH:mm, so a caller producing data for that check must append
                // the time before calling this method.
                result = new String(Base64.encode(seedKeyBuilder.encrypt(_data.getBytes()), 2)).trim();
            } else {
                return "-1";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-2";
        }

        return result;
    }

    /**
     * Timestamp 값의 getTimeValueForGettingEncLicenseKey() 메소드에서 생성된 형식을 기준으로 파싱한다.
     * @param _strTimeStamp 타임 스탬프 (yyyy-MM-dd-HH:mm)
     * @return 밀리초 단위 시간, 파싱 실패 시 0
     */
    private long getTimeStampFromDateString(String _strTimeStamp) {
        // 0 doubles as the failure marker, and every caller treats 0 as an unreadable time.
        long nRetVal = 0;
        try {
            // The pattern and locale match LicenseKeyManager.getTimeValueForGettingEncLicenseKey,
            // and parsing uses the default time zone. Text that does not start in this shape fails
            // to parse and yields 0.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.KOREA);
            Date tmpDate = formatter.parse(_strTimeStamp);
            Timestamp timestamp = new Timestamp(tmpDate.getTime());
            nRetVal = timestamp.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nRetVal;
    }

    /**
     * 내부적으로 사용하는 json 파싱 및 결과 값 리턴, 상세 설명은 getRootCheckerResult() 를 참고
     * @param _strItemName 결과 항목 이름 (RC, TI, DI)
     * @param _strEncData encryption json data
     * @param _strTimeStamp 타임 스탬프
     * @param _nExpireTime expire time, 분 단위
     * @return 결과 json 문자열
     */
    private String getDataResult(String _strItemName, String _strEncData, String _strTimeStamp, int _nExpireTime) {
        String strResultData = null;

        String strVerifyReturn = null;
        String strVerify = null;
        String strRootChecker = null;

        try {
            // 타임 스탬프로부터 expire time 이 지난 경우 timeout 에러를 리턴한다.
            long nTimeStampValue = getTimeStampFromDateString(_strTimeStamp);

            // Here -14 refers to the caller's timestamp; the same code coming from
            // decItemAndCheckTime refers to the time inside the encrypted data.
            if (nTimeStampValue == 0) {
                JSONObject jsonError = new JSONObject();
                jsonError.put(ITEM_VR, "-14");
                jsonError.put(_strItemName, "-14");
                jsonError.put(ITEM_CV, -1);
                strResultData = jsonError.toString();
            } else {
                // Converts minutes to milliseconds. For example, 30 gives 1,800,000, while 0,
                // negative values or 2000 fall back to 3,600,000 (60 minutes). The int product is
                // at most 86,400,000, at 1440, so it cannot overflow.
                long nCheckTime = (_nExpireTime >= 1 && _nExpireTime <= 1440) ? 60 * 1000 * _nExpireTime : 60 * 60 * 1000;
                // A timestamp in the future gives a negative age and passes this check.
                if ((System.currentTimeMillis() - nTimeStampValue) > nCheckTime) {
                    JSONObject jsonError = new JSONObject();
                    jsonError.put(ITEM_VR, "-6");
                    jsonError.put(_strItemName, "-6");
                    jsonError.put(ITEM_CV, -1);
                    strResultData = jsonError.toString();
                } else {
                    // Any exception from parsing the text or reading these three keys, including a
                    // null _strEncData, lands in the catch below and produces the -4 result.
                    JSONObject jsonResult = new JSONObject(_strEncData.trim());
                    strVerifyReturn = jsonResult.getString(ITEM_VR);
                    String strTempData = jsonResult.getString(_strItemName);
                    int nKeyVer = jsonResult.getInt(ITEM_CV);

                    if (strVerifyReturn == null || strVerifyReturn.isEmpty() ||
                            strTempData == null || strTempData.isEmpty()) {
                        JSONObject jsonError = new JSONObject();
                        jsonError.put(ITEM_VR, "-4");
                        jsonError.put(_strItemName, "-4");
                        jsonError.put(ITEM_CV, -1);
                        strResultData = jsonError.toString();
                    } else if (strVerifyReturn.contentEquals("-1") ||
                            strVerifyReturn.contentEquals("-2") ||
                            strVerifyReturn.contentEquals("-3") ||
                            strVerifyReturn.contentEquals("-9") ||
                            strVerifyReturn.contentEquals("-10") ||
                            strVerifyReturn.contentEquals("-11") ||
                            strVerifyReturn.contentEquals("-12") ||
                            strVerifyReturn.contentEquals("-2010") ||
                            strVerifyReturn.contentEquals("-13")) {
                        // 이 verify 오류 코드들은 입력 json 을 그대로 리턴한다.
                        strResultData = jsonResult.toString();
                    } else {
                        // 결과 가져오기
                        strVerify = decItemAndCheckTime(strVerifyReturn,
                                nKeyVer, nCheckTime);

                        // decItemAndCheckTime returns a string on every path, so these null checks
                        // always pass. Its error codes, such as -5 or -6, become the VR and item
                        // values instead of causing a null result.
                        if (strVerify != null) {
                            strRootChecker = decItemAndCheckTime(strTempData,
                                    nKeyVer, nCheckTime);

                            // set json response object
                            if (strRootChecker != null) {
                                JSONObject jsonResult2 = new JSONObject();
                                // Only VR goes through the mapping; the item value is stored
                                // exactly as decrypted.
                                jsonResult2.put(ITEM_VR, getVerifyResult(strVerify));
                                jsonResult2.put(_strItemName, strRootChecker);
                                jsonResult2.put(ITEM_CV, nKeyVer);
                                strResultData = jsonResult2.toString();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception in the main block ends here with the -4 result; null is returned
            // only if building this -4 object also throws.
            JSONObject jsonError = new JSONObject();
            try {
                jsonError.put(ITEM_VR, "-4");
                jsonError.put(_strItemName, "-4");
                jsonError.put(ITEM_CV, -1);
                strResultData = jsonError.toString();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return strResultData;
    }

    /**
     * Encryption result which contain ';' and the time it was made (yyyy-MM-dd-HH:mm)
     * ex) aaa;bbb --> get aaa
     *
     * @param _data encryption data for decode
     * @param _nCryptoKeyVer current crypto key version for decrypting
     * @param _nCheckTime how old the item's time may be, ms
     * @return decrypted String, "-5" if decryption failed, "-7" if the format is wrong, "-8" on exception,
     *         "-14" if the item's time can't be read, "-6" if it is older than _nCheckTime
     */
    private String decItemAndCheckTime(String _data, int _nCryptoKeyVer, long _nCheckTime) {
        String ret = null;

        try {
            // An unknown key version leaves ret null, and so does any decryption exception
            // swallowed below; the second block reports both as -5.
            String tempKeyString = mKeySetMap.get(_nCryptoKeyVer);
            if (tempKeyString != null) {
                // 2 : NO_WRAP
                byte[] tempKey = Base64.decode(tempKeyString, 2);
                TelsaRixSecuritySeed seedKeyBuilder = new TelsaRixSecuritySeed(new String(tempKey));
                ret = new String(seedKeyBuilder.decrypt(Base64.decode(_data, 2))).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (ret != null) {
                // 뒤에 문자열이 붙었으므로 세미콜론으로 짤라낸다.
                String[] retArray = ret.split(";");
                if (retArray.length == 2) {
                    long nItemTime = getTimeStampFromDateString(retArray[1]);
                    if (nItemTime == 0)
                        return "-14";
                    // The item's own embedded time is held to the same window as the caller's
                    // timestamp.
                    if ((System.currentTimeMillis() - nItemTime) > _nCheckTime)
                        return "-6";
                    ret = retArray[0];
                } else
                    return "-7";
            } else {
                return "-5";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-8";
        }

        return ret;
    }

    /**
     * verify result 의 리턴값을 루팅 체커 결과인 1, 0 으로 맵핑함
     * 
     * @param _strVerifyResult verify 결과
     * @return 맵핑된 결과
     */
    private String getVerifyResult(String _strVerifyResult) {
        // Maps -2008 and -2004 to "1", and -2005 and "0" to "0". Any other value, including an
        // error code from decItemAndCheckTime, is returned unchanged.
        if ("-2008".equals(_strVerifyResult) || "-2004".equals(_strVerifyResult))
        {
            _strVerifyResult = "1";
        } else if ("-2005".equals(_strVerifyResult) || "0".equals(_strVerifyResult)) {
            _strVerifyResult = "0";
        } else {
            // 그 외의 값은 그대로 사용
        }

        return _strVerifyResult;
    }

    /**
     * Holder idiom: INSTANCE, and with it the key table, is created once, when the first
     * getInstance call initializes this class.
     */
    public static class LazyHolder {
        // RootCheckerManager의 싱글턴 객체를 생성한다.
        private static final RootCheckerManager INSTANCE = new RootCheckerManager();

        private LazyHolder() {
        }

        public static RootCheckerManager getInstance() {
            return INSTANCE;
        }
    }
}
