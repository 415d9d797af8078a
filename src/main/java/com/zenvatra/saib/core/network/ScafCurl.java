package com.zenvatra.saib.core.network;

import androidx.annotation.Keep;

import com.zenvatra.saib.core.HexUtil;
import com.zenvatra.saib.util.Curl;
import com.zenvatra.saib.util.CurlRead;
import com.zenvatra.saib.util.CurlWrite;
import com.zenvatra.saib.util.CustomCharSequence;

import java.io.IOException;
import java.util.Arrays;

@Keep
public class ScafCurl {
    public static final int defaultTimeout = 900000;
    public static final int shortDefaultTimeout = 9000;
    private long curl_handle = 0;

    private ScafCurl(String str, int i) {
        this.curl_handle = Curl.curl_easy_init();
        Curl.curl_easy_setopt(this.curl_handle, 41, i);
    }

    public class BodyWriter implements CurlWrite {
        public CustomCharSequence body;

        private BodyWriter() {
            this.body = CustomCharSequence.wrap(new byte[0]);
        }

        @Override
        public int handleString(byte[] bArr) {
            try {
                this.body.append(CustomCharSequence.wrap(bArr));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Arrays.fill(bArr, (byte) 0);
            return bArr.length;
        }
    }

    public class HeaderReader implements CurlRead {
        public CustomCharSequence headers;

        private HeaderReader() {
            this.headers = CustomCharSequence.wrap(new byte[0]);
        }

        @Override
        public int handleString(byte[] bArr) {
            try {
                this.headers.append(CustomCharSequence.wrap(bArr));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Arrays.fill(bArr, (byte) 0);
            return bArr.length;
        }
    }

    private CustomCharSequence[] curlCore(byte[] bArr, String str, byte[] bArr2, String str2, String str3, int i) throws Exception {
        String str4 = str2;
        if (str2 == null || "".equals(str2) || "undefined".equals(str2)) {
            str4 = "utf-8";
        }
        BodyWriter bodyWriter = new BodyWriter();
        HeaderReader headerReader = new HeaderReader();
        Curl.curl_easy_setopt(this.curl_handle, 10002, bArr);
        boolean z = true;
        long j2 = 0;
        CustomCharSequence[] customCharSequenceArr;
        try {
            // Headers are '@'-separated ("KWIC_KWIC" stands for an '@' in a value); a "REDIRECT: NO"
            // entry turns off following redirects.
            if (str3 != null) {
                String[] split = str3.split("@");
                int i2 = 0;
                for (int i3 = 0; i3 < split.length; i3++) {
                    String upperCase = split[i3].toUpperCase();
                    String[] split2 = split[i3].split(":");
                    String replace = split[i3].substring(split[i3].indexOf(":") + 1).trim().replace("KWIC_KWIC", "@");
                    if (split2[0].equalsIgnoreCase("REDIRECT")) {
                        if (replace.equalsIgnoreCase("NO")) {
                            z = false;
                        }
                    } else if (upperCase.contains("CONTENT-TYPE") && !upperCase.contains("CHARSET")) {
                        j2 = Curl.curl_slist_append(j2, split[i3].replace("KWIC_KWIC", "@") + "; charset=" + str4);
                        i2 = 1;
                    } else {
                        j2 = Curl.curl_slist_append(j2, split[i3].replace("KWIC_KWIC", "@"));
                    }
                }
                if (i2 == 0 && !str3.toUpperCase().contains("CONTENT-TYPE")) {
                    j2 = Curl.curl_slist_append(j2, "Content-Type: text/plain; charset=" + str4);
                }
            }
            Curl.curl_easy_setopt(this.curl_handle, 52, z ? 1L : 0L);
            Curl.curl_easy_setopt(this.curl_handle, 249, 0L);
            Curl.curl_easy_setopt(this.curl_handle, 64, 1L);
            Curl.curl_easy_setopt(this.curl_handle, 10023, j2);
            Curl.curl_easy_setopt(this.curl_handle, 20011, bodyWriter);
            long j3 = this.curl_handle;
            Curl.curl_easy_setopt(j3, 10001, j3);
            Curl.curl_easy_setopt(this.curl_handle, 20079, headerReader);
            long j4 = this.curl_handle;
            Curl.curl_easy_setopt(j4, 10029, j4);
            Curl.curl_easy_setopt(this.curl_handle, 156, i);
            if (!"GET".equals(str)) {
                if (!"POST".equals(str)) {
                    throw new RuntimeException("Not support method");
                }
                Curl.curl_easy_setopt(this.curl_handle, 47, 1L);
                if (bArr2 != null) {
                    Curl.curl_easy_setopt(this.curl_handle, 10015, bArr2);
                }
            } else {
                Curl.curl_easy_setopt(this.curl_handle, 47, 0L);
            }
            int curl_easy_perform = Curl.curl_easy_perform(this.curl_handle);
            if (bArr2 != null) {
                Arrays.fill(bArr2, (byte) 0);
            }
            Arrays.fill(bArr, (byte) 0);
            if (curl_easy_perform != 0) {
                throw new RuntimeException("CURL ErrCode: " + curl_easy_perform);
            }
            customCharSequenceArr = new CustomCharSequence[]{bodyWriter.body, headerReader.headers};
        } catch (Throwable th) {
            if (j2 != 0) {
                Curl.curl_slist_free_all(j2);
            }
            throw th;
        }
        if (j2 != 0) {
            Curl.curl_slist_free_all(j2);
        }
        return customCharSequenceArr;
    }

    public static ScafCurl newHttpClient(String str) {
        return new ScafCurl(str, 0);
    }

    public static ScafCurl newHttpClient(String str, boolean z) {
        return new ScafCurl(str, z ? 1 : 0);
    }

    public void close() {
        long j = this.curl_handle;
        if (j != 0) {
            Curl.curl_easy_cleanup(j);
        }
    }

    public String get(String str, String str2, String str3, String str4) throws Exception {
        return new String(getCCS(str.getBytes(), null, str3, str4).getBytes(), get_content_encoding(str3));
    }

    public CustomCharSequence getCCS(byte[] bArr, String str, String str2, String str3) throws Exception {
        CustomCharSequence[] curlCore = curlCore(bArr, "GET", null, str2, str3, 900000);
        curlCore[1].close();
        curlCore[1] = null;
        return curlCore[0];
    }

    public CustomCharSequence[] getCCSH(byte[] bArr, String str, String str2, String str3) throws Exception {
        return curlCore(bArr, "GET", null, str2, str3, 900000);
    }

    public String[] getH(String str, String str2, String str3, String str4) throws Exception {
        CustomCharSequence[] getCCSH = getCCSH(str.getBytes(), null, str3, str4);
        return new String[]{new String(getCCSH[0].getBytes(), get_content_encoding(str3)), new String(getCCSH[1].getBytes(), get_content_encoding(str3))};
    }

    public String getHex(String str, String str2, String str3, String str4) throws Exception {
        return HexUtil.toHex(getImage(str, str2, str3, str4));
    }

    public byte[] getImage(String str, String str2, String str3, String str4) throws Exception {
        return getCCS(str.getBytes(), null, str3, str4).getBytes();
    }

    public String get_content_encoding(String str) {
        for (String str2 : Curl.curl_easy_getinfo(this.curl_handle, 1048594).split(";")) {
            if (str2.toUpperCase().contains("CHARSET")) {
                String[] split = str2.split("=");
                if (split.length == 2) {
                    return split[1];
                }
            }
        }
        return str;
    }

    public String get_content_type() {
        return Curl.curl_easy_getinfo(this.curl_handle, 1048594);
    }

    public long get_curl_handle() {
        return this.curl_handle;
    }

    public String get_response_code() {
        return Curl.curl_easy_getinfo(this.curl_handle, 2097154);
    }

    public String post(String str, String str2, String str3, String str4) throws Exception {
        return new String(postCCS(str.getBytes(), str2.getBytes(), str3, str4).getBytes(), get_content_encoding(str3));
    }

    public CustomCharSequence postCCS(byte[] bArr, byte[] bArr2, String str, String str2) throws Exception {
        CustomCharSequence[] curlCore = curlCore(bArr, "POST", bArr2, str, str2, 900000);
        curlCore[1].close();
        curlCore[1] = null;
        return curlCore[0];
    }

    public CustomCharSequence[] postCCSH(byte[] bArr, byte[] bArr2, String str, String str2) throws Exception {
        return curlCore(bArr, "POST", bArr2, str, str2, 900000);
    }

    public String[] postH(String str, String str2, String str3, String str4) throws Exception {
        CustomCharSequence[] postCCSH = postCCSH(str.getBytes(), str2.getBytes(), str3, str4);
        return new String[]{new String(postCCSH[0].getBytes(), get_content_encoding(str3)), new String(postCCSH[1].getBytes(), get_content_encoding(str3))};
    }

    public byte[] postImage(String str, String str2, String str3, String str4) throws Exception {
        return postCCS(str.getBytes(), str2.getBytes(), str3, str4).getBytes();
    }

    public void print_cookie() {
        System.out.println("Cookies, knows:");
        Object[] curl_easy_getinfo_list = Curl.curl_easy_getinfo_list(this.curl_handle, 4194332);
        if (curl_easy_getinfo_list != null) {
            for (Object obj : curl_easy_getinfo_list) {
                System.out.println("COOKIE: " + new String((byte[]) obj));
            }
        }
    }

    public void print_getinfo() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\n=====getinfo=====\n");
        stringBuffer.append("code: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 2097154));
        stringBuffer.append("\n");
        stringBuffer.append("content-type: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 1048594));
        stringBuffer.append("\n");
        stringBuffer.append("total_time: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 3145731));
        stringBuffer.append("\n");
        stringBuffer.append("namelookup_time: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 3145732));
        stringBuffer.append("\n");
        stringBuffer.append("connect_time: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 3145733));
        stringBuffer.append("\n");
        stringBuffer.append("starttransfer_time: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 3145745));
        stringBuffer.append("\n");
        stringBuffer.append("redirect_time: ");
        stringBuffer.append(Curl.curl_easy_getinfo(this.curl_handle, 3145747));
        stringBuffer.append("\n");
        Object[] curl_easy_getinfo_list = Curl.curl_easy_getinfo_list(this.curl_handle, 4194332);
        if (curl_easy_getinfo_list != null) {
            for (Object obj : curl_easy_getinfo_list) {
                stringBuffer.append("COOKIE: " + new String((byte[]) obj));
                stringBuffer.append("\n");
            }
        }
        System.out.println(stringBuffer);
    }
}
