package com.nortevia.xkcore;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the logic of the secure keypad's native core (libXKCore_jni.so with
 * libXecureCrypto.so, not to be had here); the C stand-ins in stubs/native hand every
 * XKCoreWrapperToJni native to these methods.
 *
 * Each keypad session gets a fresh table of random, distinct tokens, one per character of the
 * keypad type's character set; the keys carry tokens, never characters. Tokens typed in a session
 * are turned back into characters (getUnpackedData) or encrypted with the caller's key
 * (getEncryptedData: AES/CBC/PKCS5Padding, a random IV before the cipher text, as upper-case hex).
 */
public final class XKCore {
    public static final String NUMBER = "number";
    public static final String QWERTY = "qwertysmart";
    /** number: the ten digits; qwertysmart: digits, lower and upper case letters in keyboard order, 32 symbols, space. */
    static final String NUMBER_CHARACTERS = "1234567890";
    static final String QWERTY_CHARACTERS = "1234567890" + "qwertyuiopasdfghjklzxcvbnm" + "QWERTYUIOPASDFGHJKLZXCVBNM"
            + "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~" + " ";

    public static final int ERROR_NONE = 0;
    public static final int ERROR_NOT_INITIALIZED = 1001;
    public static final int ERROR_UNKNOWN_TYPE = 1002;
    public static final int ERROR_NO_SESSION = 1003;
    public static final int ERROR_BAD_TOKEN = 1004;
    public static final int ERROR_BAD_KEY = 1005;
    /** seconds an E2E session lasts */
    public static final int E2E_SESSION_TIME = 300;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final Map<String, Session> E2E_SESSIONS = new HashMap<>();
    private static String cryptoVersion;
    private static int lastErrorCode = ERROR_NONE;
    private static String lastErrorMessage = "";

    private static final class Session {
        final String characters;
        final int[] tokens;
        final Map<Integer, Character> byToken = new HashMap<>();

        Session(String characters) {
            this.characters = characters;
            this.tokens = new int[characters.length()];
            for (int i = 0; i < tokens.length; i++) {
                int token;
                do {
                    token = 100 + RANDOM.nextInt(900);
                } while (byToken.containsKey(token));
                tokens[i] = token;
                byToken.put(token, characters.charAt(i));
            }
        }

        String index() {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < tokens.length; i++) {
                out.append(i == 0 ? "" : ",").append(tokens[i]);
            }
            return out.toString();
        }
    }

    private XKCore() {
    }

    private static String fail(int code, String message) {
        lastErrorCode = code;
        lastErrorMessage = message;
        return null;
    }

    private static void ok() {
        lastErrorCode = ERROR_NONE;
        lastErrorMessage = "";
    }

    private static String characters(String type) {
        return NUMBER.equals(type) ? NUMBER_CHARACTERS : QWERTY.equals(type) ? QWERTY_CHARACTERS : null;
    }

    public static synchronized void initialize(String cryptoPath, String version) {
        cryptoVersion = version;
        if (version == null) {
            fail(ERROR_NOT_INITIALIZED, "crypto library not loaded: " + cryptoPath);
        } else {
            ok();
        }
    }

    public static synchronized void release() {
        SESSIONS.clear();
        E2E_SESSIONS.clear();
        cryptoVersion = null;
    }

    public static synchronized String makeIndex(String sessionID, String type) {
        if (cryptoVersion == null) {
            return fail(ERROR_NOT_INITIALIZED, "core not initialized");
        }
        String characters = characters(type);
        if (characters == null) {
            return fail(ERROR_UNKNOWN_TYPE, "unknown keypad type: " + type);
        }
        Session session = new Session(characters);
        SESSIONS.put(sessionID, session);
        ok();
        return session.index();
    }

    /** Answers "e2eSessionID|index|token|seconds"; the keypad session shares the E2E table. */
    public static synchronized String makeIndexE2E(String type, String sessionID) {
        String index = makeIndex(sessionID, type);
        if (index == null) {
            return null;
        }
        String e2eSessionID;
        do {
            e2eSessionID = String.valueOf(1 + RANDOM.nextInt(99999999));
        } while (E2E_SESSIONS.containsKey(e2eSessionID));
        E2E_SESSIONS.put(e2eSessionID, SESSIONS.get(sessionID));
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        return e2eSessionID + "|" + index + "|" + hex(token) + "|" + E2E_SESSION_TIME;
    }

    public static synchronized String getIndex(String sessionID) {
        Session session = SESSIONS.get(sessionID);
        return session == null ? fail(ERROR_NO_SESSION, "no session " + sessionID) : session.index();
    }

    public static synchronized String getIndexE2E(String e2eSessionID) {
        Session session = e2eSessionID == null ? null : E2E_SESSIONS.get(stripZeros(e2eSessionID));
        return session == null ? fail(ERROR_NO_SESSION, "no E2E session " + e2eSessionID) : session.index();
    }

    /** The text of each index, in the order of the type's index table, one per line. */
    public static synchronized String getIndexText(String type) {
        String characters = characters(type);
        if (characters == null) {
            return fail(ERROR_UNKNOWN_TYPE, "unknown keypad type: " + type);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < characters.length(); i++) {
            out.append(i == 0 ? "" : "\n").append(characters.charAt(i));
        }
        ok();
        return out.toString();
    }

    public static synchronized String getUnpackedData(String sessionID, String tokens) {
        Session session = SESSIONS.get(sessionID);
        if (session == null) {
            return fail(ERROR_NO_SESSION, "no session " + sessionID);
        }
        StringBuilder out = new StringBuilder();
        for (String token : tokens.isEmpty() ? new String[0] : tokens.split(",")) {
            Character c = null;
            try {
                c = session.byToken.get(Integer.parseInt(token.trim()));
            } catch (NumberFormatException e) {
                // reported below
            }
            if (c == null) {
                return fail(ERROR_BAD_TOKEN, "token not in session: " + token);
            }
            out.append(c);
        }
        ok();
        return out.toString();
    }

    public static synchronized String getEncryptedData(String sessionID, String tokens, byte[] key) {
        String plain = getUnpackedData(sessionID, tokens);
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return hex(out);
        } catch (Exception e) {
            return fail(ERROR_BAD_KEY, "encryption failed: " + e.getMessage());
        }
    }

    public static synchronized int getLastErrorCode() {
        return lastErrorCode;
    }

    public static synchronized String getLastErrorMessage() {
        return lastErrorMessage;
    }

    private static String stripZeros(String id) {
        String stripped = id.replaceFirst("^0+", "");
        return stripped.isEmpty() ? "0" : stripped;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }
}
