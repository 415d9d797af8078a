/*
 * Declares the full set of operations this scripting layer exposes, from cryptographic helpers and
 * node selectors to HTTP requests, dialogs and result reporting. Almost every method takes and
 * returns plain Strings or String arrays, so every value crosses the interface as text. The
 * interface and each member carry androidx @Keep, so R8 or ProGuard keep their names and callers
 * that look methods up by name still find them.
 */
package com.zenvatra.saib.core.scriptInterface;

import androidx.annotation.Keep;

@Keep
public interface IAib {


    /**
     * Same signature as AibListener.resScript, so a class implementing both interfaces satisfies
     * both with one method.
     */
    @Keep
    void resScript(String target, String result);


    @Keep String  INI_DecryptData(String key, String iv, String encryptedData);
    @Keep String  INI_DecryptData_RHex(String key,  String encryptedData);

    /**
     * This method and the other pattern variants take three parallel arrays: adjacentPattern,
     * foreIncludeFlags and foreExcludeNum. Callers should pass them with matching lengths, index
     * for index.
     */
    @Keep String  INI_DecryptDataWithPatterns(String key, String iv, String encryptedData, String adjacentPattern[], String foreIncludeFlags[], String foreExcludeNum[]);
    @Keep String  PKI_DECRYPT_DATA_DECOMPRESS_WITH_PATTERNS(String key, String iv, String encryptedData, String adjacentPattern[], String foreIncludeFlags[], String foreExcludeNum[]);

    @Keep String  INI_SF_GenKey(String seedKey);
    @Keep String  INI_SF_Handshake(String privKey, String seedKey);
    @Keep String  INI_SF_Encrypt(String key, String iv, String plainText);
    @Keep String  INI_SF_Decrypt(String key, String iv, String cipher, String taginfo);

    /**
     * machineType is the only int parameter in this group; length is passed as a String.
     */
    @Keep String BlockEnc(int machineType, String length, String key, String iv, String plain, String hashType);

    @Keep String BlockDec(String key, String iv, String dataBuf);
    /**
     * Takes only two of the three pattern arrays and puts dataBuf last, unlike
     * BlockDecWithPatterns, which puts dataBuf before the arrays.
     */
    @Keep String BlockDecWithMask(String key, String iv, String adjacentPattern[], String foreIncludeFlags[], String dataBuf);
    @Keep String BlockDecWithMaskByInputTag(String key, String iv, String dataBuf, String inputName );
    @Keep String BlockDecWithPatterns(String key, String iv, String dataBuf, String adjacentPattern[], String foreIncludeFlags[], String foreExcludeNum[] );

    @Keep String BlockDecRHex(String dataBuf);

    @Keep  String XecureSignWithVidInfoList(String licensePwd, String licenseFileId, String caBundle ,String messageDigested );
    @Keep  String GetVidInfo(String key, String data);

    /**
     * These array-taking methods receive their arguments as one positional String array, so the
     * meaning of each index is fixed by the implementation, not by the signature.
     */
    @Keep  String E2ESet(String[] argument);
    @Keep  String E2EGet(String[] argument);

    @Keep  String getDrmRHex(String[] argumentArr);
    @Keep  String getCurrentNetworkType();
    @Keep  String TrustNet(String[] argumentArr);
    @Keep  String VestWeb(String[] argumentArr);
    @Keep  String VestWeb2(String[] argumentArr);
    @Keep  String KeySharpBiz(String[] argumentArr);
    @Keep  String get_node_xml_as_json_arr(String xmlOrHtmlNodeText, String selectors);
    @Keep  String ASTX(String data[]);

    /**
     * Selector methods come in pairs: the plain form takes one selector string, and the _A form
     * takes an array of selectors.
     */
    @Keep  String get_node_text_as_json_arr(String xmlOrHtmlNodeText, String selectors);
    @Keep  String get_node_xml_as_json_arr_A(String xmlOrHtmlNodeText, String selectors[]);
    @Keep  String get_node_text_as_json_arr_A(String xmlOrHtmlNodeText, String selectors[]);

    @Keep  String get_node_html_as_json_arr_A(String xmlOrHtmlNodeText, String selectors[]);
    @Keep  String get_node_html_as_json_arr(String xmlOrHtmlNodeText, String selectors);
    @Keep  String get_node_value_as_json_arr_A(String xmlOrHtmlNodeText, String selectors[]);
    @Keep  String get_node_value_as_json_arr(String xmlOrHtmlNodeText, String selectors);
    @Keep  String get_node_count(String xmlOrHtmlNodeText, String selectors);

    @Keep  String getSignPri();
    @Keep  String getSignCert();
    @Keep  String getSignCertDerInfo();
    @Keep  String getCertName();
    @Keep  String getCertPw();
    @Keep  String getCertExpireDate();
    @Keep  String rsa_encryptWithBase64(String PubKey, String le_plainData);
    @Keep  String rsa_decryptWithBase64(String privKey, String le_b64Cipher);

    @Keep  String INI_SF_Sign(String key, String data);
    @Keep  String digest(String alg, String data);

    @Keep  String interAction(String actionName, String params);
    @Keep  String rsax509_encryptWithBase64(String pub512, String pub1024, String data_1024);
    @Keep  String rsax509_decryptWithBase64(String key512, String key1024, String data_1024);

    @Keep  void log(String debugTag,String sString);
    @Keep  String Delfino(String[] argumentArr);


    @Keep  void returnSnapshotLogToEngine(String actualTest);

    @Keep  void logOut(String from);
    /**
     * One of the few methods that take an int, along with http's testint and BlockEnc's
     * machineType.
     */
    @Keep  void postDelayed(String doString, int delay);

    @Keep  void responseJS(String[] argumentArr);

    /**
     * Takes seven arguments, the last two being an int and a file path, and returns its result as
     * a String.
     */
    @Keep  String http(String inputValue, String inputEnc, String outputEnc, String inputAutScript, String input_js_res_type, int testint, String convertFilePath);
    @Keep  String getOrgName();

    @Keep  String PKI_Sign(String priKey, String longData, String beginRegex, String endRegex, String newlineRegex, String bAddPemHeaderFooter);

    /**
     * Every parameter is a String, including the certificate and both public keys.
     */
    @Keep  String NTS_Init(String ntsId, String ntsReqID, String certString, String signPublicKey,String sessionPublicKey, String subCa);
    @Keep  void NTS_Logout();
    @Keep  String NTS_CertAuth(String openCaFilter);
    @Keep  String NTS_GetR();
    @Keep  String NTS_Tranx2Pem();
    @Keep  String NTS_SetHash(String oriData);
    @Keep  String NTS_SetSessionId(String sessionId);

    @Keep String transitSensitiveValue(String methodName,String param1, String param2);

    @Keep String decodeField(String path ,String rule ,String swiftCallBackName ,String incodingEncrypedValue,String ProhubAuthType);

    @Keep String PKI_DECRYPT_DATA_DECOMPRESS_RHEX(String key , String encryptedData);

    @Keep String PKI_DECRYPT_DATA_DECOMPRESS(String key,String iv , String encryptedData);
    @Keep String  PKI_VID(String key ,  String data );

    /**
     * Overloads Object.toString() rather than overriding it, because the parameter list differs.
     * Calls with two Strings reach this method, and the no-argument form is untouched.
     */
    @Keep String toString(String targetType, String RHexData);

    @Keep String setDRM(String[] params );

    @Keep String getDRM(String[] params );


    @Keep String textToHexString(String text, String encoding, String headerPemDatum);
    @Keep String getExcelData(String text, String encoding);
    @Keep String toRHexString(String normalString, String onlyEncode4);
    @Keep String getSeedKey(String tranxID);
    @Keep String encodeRHexString(String normalString);
    @Keep String encodeTo(String encoding, String[] values);
    /**
     * Takes the text explicitly, because the interface is not itself a String.
     */
    @Keep String replaceAll(String text, String regex, String replacement);

    /**
     * Getters paired with openCaptchaDialog, openSmsDialog and openMultiInputDialog.
     * AibDialogHelper writes fields named captchaInputString and smsInputString on Aib.
     */
    @Keep String getCaptchaInputString();
    @Keep String getSmsInputString();
    @Keep String[] getMultiInputDialogData();

    /**
     * Unlike openSmsDialog, this takes the same five request arguments as openUrl and returns a
     * String.
     */
    @Keep String openCaptchaDialog(String targetValue, String targetType, String postbody, String encType, String resultEnc);
    @Keep void   openSmsDialog();
    /**
     * titles and hints are separate arrays, so callers should keep them index-aligned.
     */
    @Keep void   openMultiInputDialog(String[] titles, String[] hints);

    @Keep void showInfo(String target, String title, String message);
    @Keep void hideInfo(String target);
    @Keep String progressCallback(String target, String progress);

    @Keep void sendResult(String returnString);
    @Keep void disableSendMonitorResult();

    @Keep String openUrl(String targetValue, String targetType, String postbody, String encType, String resultEnc);
    @Keep String openUrlByCurl(String targetValue, String targetType, String postbody, String encType, String resultEnc);
    /**
     * Extends openUrl's five arguments with an input string and a cookie, both appended at the
     * end.
     */
    @Keep String openUrlEx(String targetValue, String targetType, String postbody, String encType, String resultEnc, String inputString, String cookie);
    /**
     * Returns void, unlike every other openUrl variant, and takes a jsCallback argument in third
     * position, where encType sits in the others.
     */
    @Keep void   openUrlAsync(String targetValue, String targetType, String jsCallback, String postbody, String resultEnc);
    @Keep String openUrlWithHeader(String targetValue, String targetType, String header, String postbody, String encType);
    /**
     * header comes before postbody here, while openUrlByCurlByPattern takes it after encType, so
     * the two argument orders are not interchangeable.
     */
    @Keep String openUrlByCurlWithHeaderByPattern(String targetValue, String targetType, String header, String postbody, String encType, String adjacentPattern[], String foreIncludeFlags[], String foreExcludeNum[]);
    @Keep String openUrlByCurlByPattern(String targetValue, String targetType, String postbody, String encType, String header, String adjacentPattern[], String foreIncludeFlags[], String foreExcludeNum[]);
    @Keep String openImageUrlToBase64(String targetValue, String targetType, String postbody, String encType, String resultEnc);

    @Keep String getUpstreamSize();
    @Keep String getDownstreamSize();

    @Keep String appendScrappingInput(String input);
    @Keep String getContent(String key);
    @Keep String getFieldData(String[] argumentArr);


    @Keep String getCharacterEncoding();
    @Keep String encodeURIComponent(String pStr, String pEnc);

    @Keep String openUrlExcel(String targetValue, String targetType, String postbody, String encType, String resultEnc);


    @Keep void runSmartAIB(String inputRegEx, String expKey, String expIV);

    /**
     * seedDec and seedEnc share the same parameter shape: the value, a mode, and an optional
     * custom key and IV.
     */
    @Keep String seedDec(String cipherVal, String mode, String customSeedKey, String customSeedIV);
    @Keep String seedEnc(String pt, String mode, String customSeedKey, String customSeedIV);


    @Keep String setIDNum (String param1, String param2);
    @Keep String getNowKwicDTKst();
}
