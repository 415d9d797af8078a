/*
 * Turns a numeric code into "[code] message" with a Korean message. Code 0 means the module could
 * not load, 1xxx codes are JSON request or result errors, and 2xxx codes are certificate, private
 * key, pin, signing or random-number failures.
 */
package com.nortevia.xecure.util;

/**
 * The text for each code the UCPID module and UCPIDLib report.
 */
public class ErrorResultParse {
    public static String errorResultParse(int code) {
        String text;
        switch (code) {
            case 0:
                text = "UCPID 모듈을 불러올 수 없습니다.";
                break;
            case 101:
                text = "서명 결과가 없습니다.";
                break;
            case 102:
                text = "허용되지 않은 인증서 정책(OID)입니다.";
                break;
            case 1001:
                text = "UCPID 요청 정보(JSON)를 해석할 수 없습니다.";
                break;
            case 1002:
                text = "서명 결과(JSON)를 만들 수 없습니다.";
                break;
            case 2001:
                text = "인증서를 읽을 수 없습니다.";
                break;
            case 2002:
                text = "개인키를 읽을 수 없거나 인증서와 맞지 않습니다.";
                break;
            case 2003:
                text = "인증서 비밀번호가 올바르지 않습니다.";
                break;
            case 2004:
                text = "전자서명에 실패했습니다.";
                break;
            case 2005:
                text = "난수를 만들 수 없습니다.";
                break;
            default:
                text = "알 수 없는 오류입니다.";
                break;
        }
        // The code is always kept in the text, so even an unknown code is still identifiable. For
        // example, 2003 gives "[2003] " followed by the wrong-password message.
        return "[" + code + "] " + text;
    }
}
