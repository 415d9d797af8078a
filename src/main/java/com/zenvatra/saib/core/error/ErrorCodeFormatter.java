/*
 * Formats a BaseClass error as "[base:code]"; for example, base code 3 and error code 17 give
 * "[3:17]".
 */
package com.zenvatra.saib.core.error;

import com.yettiesoft.scrapki.BaseClass;

public class ErrorCodeFormatter {

    public static String formatErrorCode(BaseClass baseClass) {

        return String.format("[%d:%d]", baseClass.getErrorBaseCode(), baseClass.getErrorCode());
    }
}
