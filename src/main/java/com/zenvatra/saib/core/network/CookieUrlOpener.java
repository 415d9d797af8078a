package com.zenvatra.saib.core.network;

import com.zenvatra.saib.api.AIBScrapping;
import com.zenvatra.saib.core.log.AibLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CookieUrlOpener {
    private ArrayList<String> cookies = new ArrayList<>();
    public String charset = "UTF-8";

    private String getCookieHeader(String str) {
        String str2 = str.split("\\/\\/")[1].split("\\/")[0];
        String str3 = "";
        for (int i = 0; i < this.cookies.size(); i++) {
            String str4 = this.cookies.get(i);
            String str5 = str4.substring(str4.lastIndexOf("@url=") + 5);
            if (str5.split("\\/\\/")[1].split("\\/")[0].equalsIgnoreCase(str2)) {
                str3 = str3 + str4.split("@")[0] + ";";
            }
        }
        return str3;
    }

    private void storeCookies(String str, String str2) {
        String[] split = str.split("\n");
        for (int i2 = 0; i2 < split.length; i2++) {
            String[] split2 = split[i2].split(":", 2);
            if (split2[0].toUpperCase().indexOf("SET-COOKIE") >= 0) {
                boolean z = true;
                String[] split3 = split2[1].trim().split(";", 2);
                String[] split4 = split3[0].split("=", 2);
                String str3 = split4[0];
                String str4 = split4[1];
                String str5 = split4[0] + "=" + split4[1] + "@" + (split3.length > 1 ? split3[1] : "") + "@url=" + str2;
                int i4 = 0;
                boolean z2 = false;
                // Find a stored cookie of the same name whose value differs; an identical one means nothing to add.
                while (true) {
                    if (i4 >= this.cookies.size()) {
                        z = false;
                        i4 = 0;
                        break;
                    }
                    if (this.cookies.get(i4).startsWith(str3 + "=")) {
                        if (!this.cookies.get(i4).startsWith(str3 + "=" + str4 + "@")) {
                            z2 = false;
                            break;
                        }
                        z2 = true;
                    }
                    i4++;
                }
                if (z) {
                    this.cookies.remove(i4);
                }
                if (!z2) {
                    this.cookies.add(str5);
                }
            }
        }
    }

    public UrlResult openGet(String str, String str2, String str3, String str4) {
        CurlHttpClient newHttpClient = CurlHttpClient.newHttpClient(true);
        String cookieHeader = getCookieHeader(str);
        if (cookieHeader.length() > 0) {
            if (str4.length() == 0) {
                str4 = "Cookie: " + cookieHeader;
            } else {
                str4 = str4 + "@Cookie: " + cookieHeader;
            }
        }
        String str5 = str4;
        try {
            Object[] RunGetCU = newHttpClient.getCCSH2(str.getBytes(), str2, str3, str5);
            String charset = parseCharset(RunGetCU[1].toString(), str3);
            byte[] byteArray = ((ByteArrayOutputStream) RunGetCU[0]).toByteArray();
            storeCookies(RunGetCU[1].toString(), str);
            if (AibLogger.logLevel == 0) {
                AibLogger.log("OprnUrl(Get)", "SIZE:" + byteArray.length);
                AibLogger.log("OpenUrl(Get)", new String(byteArray, charset));
            }
            return new UrlResult(true, byteArray, charset);
        } catch (Exception e) {
            e.printStackTrace();
            return new UrlResult(false, null, "utf-8");
        }
    }

    public UrlResult openPost(String str, String str2, String str3, String str4, AIBScrapping aIBScrapping) {
        CurlHttpClient newHttpClient = CurlHttpClient.newHttpClient(true);
        String cookieHeader = getCookieHeader(str);
        if (cookieHeader.length() > 0) {
            if (str4.length() == 0) {
                str4 = "Cookie: " + cookieHeader;
            } else {
                str4 = str4 + "@Cookie: " + cookieHeader;
            }
        }
        String str5 = str4;
        try {
            Object[] RunPostCU = newHttpClient.postCCSH2(str.getBytes(), str2.getBytes(), str3, str5);
            String charset = parseCharset(RunPostCU[1].toString(), str3);
            byte[] byteArray = ((ByteArrayOutputStream) RunPostCU[0]).toByteArray();
            storeCookies(RunPostCU[1].toString(), str);
            if (AibLogger.logLevel == 0) {
                AibLogger.log("OprnUrl(Post)", "SIZE:" + byteArray.length);
                AibLogger.log("OpenUrl(Post)", new String(byteArray, charset));
            }
            return new UrlResult(true, byteArray, charset);
        } catch (Exception e) {
            e.printStackTrace();
            return new UrlResult(false, null, "utf-8");
        }
    }

    public String parseCharset(String str, String str2) {
        if (str == null) {
            this.charset = str2;
            return str2;
        }
        String[] split4 = str.split("\n");
        for (int i = 0; i < split4.length; i++) {
            String[] split5 = split4[i].split(":");
            if (split5.length == 2 && split5[0].trim().toUpperCase().indexOf("CONTENT-TYPE") >= 0) {
                String[] split = split5[1].split(";");
                for (int i2 = 0; i2 < split.length; i2++) {
                    String upperCase = split[i2].toUpperCase();
                    if (upperCase.contains("CHARSET") && upperCase.contains("=")) {
                        String[] split2 = upperCase.split("=");
                        if (split2.length == 2 && split2[0].trim().equals("CHARSET")) {
                            this.charset = split2[1].trim();
                            return this.charset;
                        }
                    }
                }
            }
        }
        this.charset = str2;
        return str2;
    }
}
