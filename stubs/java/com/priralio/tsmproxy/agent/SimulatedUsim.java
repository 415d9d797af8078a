package com.priralio.tsmproxy.agent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's USIM as the TSM agent reaches it (part of the agent stand-in): the
 * applets on the card, their TSM state, and the APDUs they answer over a logical channel from the
 * data held here: purse balances, the payment directory (PSE) with its credit cards and main card,
 * the post-pay directory, and the mobile-touch coupon and membership records.
 */
public class SimulatedUsim {
    public static final String PSE_AID = "325041592E5359532E4444463031";
    public static final String POST_PAY_AID = "A0000004520001";
    public static final String MOBILE_TOUCH_AID = "D4100000114B54100001010001";

    /** applet kinds */
    public static final String PURSE = "purse";
    public static final String CREDIT = "credit";
    public static final String POST_PAY_CARD = "postpay";
    public static final String SYSTEM = "system";

    /** applet states */
    public static final String AVAILABLE = "AVAILABLE";
    public static final String INSTALLED = "INSTALLED";
    public static final String ENABLED = "ENABLED";
    public static final String LOCKED = "LOCKED";
    public static final String BLOCKED = "BLOCKED";

    public static class Applet {
        public final String aid;
        public final String kind;
        public final String name;
        public String version;
        public String state;
        public boolean perso = false;
        public long balance = 0;

        Applet(String aid, String kind, String name, String version, String state) {
            this.aid = aid.toUpperCase(Locale.US);
            this.kind = kind;
            this.name = name;
            this.version = version;
            this.state = state;
        }

        public boolean onCard() {
            return !AVAILABLE.equals(state);
        }
    }

    private final Map<String, Applet> applets = new LinkedHashMap<>();
    private final List<byte[]> coupons = new ArrayList<>();
    private final Map<Integer, byte[]> memberships = new LinkedHashMap<>();
    public String mainTransportCard = null;
    public String mainCreditCard = null;
    public String ppse = null;

    // ---- the card's contents ----

    /** An applet the TSM can issue (not yet on the card). */
    public synchronized Applet offer(String aid, String kind, String name, String version) {
        Applet applet = new Applet(aid, kind, name, version, AVAILABLE);
        applets.put(applet.aid, applet);
        return applet;
    }

    /** An applet already on the card and enabled. */
    public synchronized Applet install(String aid, String kind, String name) {
        Applet applet = new Applet(aid, kind, name, "1.0", ENABLED);
        applets.put(applet.aid, applet);
        return applet;
    }

    public synchronized Applet applet(String aid) {
        return aid == null ? null : applets.get(aid.toUpperCase(Locale.US));
    }

    public synchronized List<Applet> applets() {
        return new ArrayList<>(applets.values());
    }

    /** A mobile-touch coupon record (69 bytes). Dates are yyyyMMdd. */
    public synchronized void addCoupon(int partnerId, int affiliateId, String couponId, String startDate, String endDate,
                                       String name, long basePayment, int attribute) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(partnerId);
        record.write(affiliateId);
        write(record, new byte[10]);
        write(record, bcd(couponId, 10));
        record.write(attribute >> 8);
        record.write(attribute);
        write(record, bcd(startDate + endDate, 8));
        write(record, text(name, 20));
        write(record, new byte[6]);
        for (int shift = 24; shift >= 0; shift -= 8) {
            record.write((int) (basePayment >> shift));
        }
        write(record, new byte[7]);
        coupons.add(record.toByteArray());
    }

    /** A membership record (44 bytes); the track carries number, expiry (yyMM) and CVC. */
    public synchronized void setMembership(int partnerId, int affiliateId, String memberNumber, String expire, String cvc, String name) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(partnerId);
        record.write(affiliateId);
        StringBuilder track = new StringBuilder(memberNumber).append('D').append(expire).append(cvc);
        while (track.length() < 40) {
            track.append('F');
        }
        write(record, hexBytes(track.toString()));
        record.write(0x01);
        write(record, text(name, 20));
        record.write(0x00);
        memberships.put(partnerId, record.toByteArray());
    }

    // ---- logical channel ----

    /** The applet a SELECT by AID reaches: on the card and neither locked nor blocked. */
    public synchronized Applet select(byte[] aid) {
        Applet applet = applet(hex(aid));
        if (applet == null || !applet.onCard() || LOCKED.equals(applet.state) || BLOCKED.equals(applet.state)) {
            return null;
        }
        return applet;
    }

    public synchronized byte[] selectResponse(Applet applet) {
        if (PSE_AID.equals(applet.aid)) {
            if (mainCreditCard == null) {
                return sw(new byte[]{0x6F, 0x00});
            }
            byte[] main = hexBytes(mainCreditCard);
            byte[] fci = new byte[27 + main.length];
            fci[0] = 0x6F;
            fci[1] = (byte) (fci.length - 2);
            fci[26] = (byte) main.length;
            System.arraycopy(main, 0, fci, 27, main.length);
            return sw(fci);
        }
        if (POST_PAY_AID.equals(applet.aid)) {
            byte[] main = mainTransportCard == null ? new byte[0] : hexBytes(mainTransportCard);
            ByteArrayOutputStream fci = new ByteArrayOutputStream();
            // label, then the application version under a two-byte tag (9F08), then the main card's AID
            write(fci, new byte[]{0x6F, 0x00, (byte) 0xA5, 0x00, 0x50, 0x03, 'P', 'A', 'Y', (byte) 0x9F, 0x08, 0x02, 0x00, 0x01});
            if (main.length > 0) {
                fci.write(0x4F);
                fci.write(main.length);
                write(fci, main);
            }
            return sw(fci.toByteArray());
        }
        byte[] aid = hexBytes(applet.aid);
        byte[] fci = new byte[4 + aid.length];
        fci[0] = 0x6F;
        fci[1] = (byte) (aid.length + 2);
        fci[2] = (byte) 0x84;
        fci[3] = (byte) aid.length;
        System.arraycopy(aid, 0, fci, 4, aid.length);
        return sw(fci);
    }

    /** The selected applet's answer to one command APDU. */
    public synchronized byte[] transmit(Applet applet, byte[] apdu) {
        int cla = apdu[0] & 0xff;
        int ins = apdu[1] & 0xff;
        int p1 = apdu[2] & 0xff;
        int p2 = apdu[3] & 0xff;
        int le = apdu.length > 4 ? apdu[apdu.length - 1] & 0xff : 0;
        if (PURSE.equals(applet.kind) && cla == 0x90 && ins == 0x4C) {
            return sw(new byte[]{(byte) (applet.balance >> 24), (byte) (applet.balance >> 16), (byte) (applet.balance >> 8), (byte) applet.balance});
        }
        if (PSE_AID.equals(applet.aid) && ins == 0xCA && p1 == 0x01) {
            List<Applet> credits = onCard(CREDIT);
            if (p2 == 0) {
                byte[] directory = new byte[20];
                for (int i = 0; i < Math.min(10, credits.size()); i++) {
                    directory[2 * i] = (byte) (i + 1);
                    directory[2 * i + 1] = 0x01;
                }
                return sw(directory);
            }
            if (p2 > credits.size()) {
                return new byte[]{0x6A, (byte) 0x88};
            }
            byte[] aid = hexBytes(credits.get(p2 - 1).aid);
            byte[] entry = new byte[9 + aid.length];
            entry[0] = (byte) 0xA5;
            entry[1] = (byte) (entry.length - 2);
            entry[8] = (byte) aid.length;
            System.arraycopy(aid, 0, entry, 9, aid.length);
            return le == entry.length ? sw(entry) : new byte[]{0x6C, (byte) entry.length};
        }
        if (POST_PAY_AID.equals(applet.aid) && cla == 0x80 && ins == 0x42) {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            for (Applet card : onCard(POST_PAY_CARD)) {
                byte[] aid = hexBytes(card.aid);
                list.write(0x4F);
                list.write(aid.length);
                write(list, aid);
            }
            return le == list.size() ? sw(list.toByteArray()) : new byte[]{0x6C, (byte) list.size()};
        }
        if (MOBILE_TOUCH_AID.equals(applet.aid)) {
            if (cla == 0xA0 && ins == 0xA2) {
                int partner = apdu[5] & 0xff;
                Integer affiliate = p2 == 0x05 ? apdu[6] & 0xff : null;
                ByteArrayOutputStream numbers = new ByteArrayOutputStream();
                for (int i = 0; i < coupons.size(); i++) {
                    byte[] coupon = coupons.get(i);
                    if ((coupon[0] & 0xff) == partner && (affiliate == null || (coupon[1] & 0xff) == affiliate)) {
                        numbers.write(i + 1);
                    }
                }
                return sw(numbers.size() == 0 ? new byte[]{(byte) 0xFF} : numbers.toByteArray());
            }
            if (ins == 0xB2 && p2 == 0x14) {
                return p1 >= 1 && p1 <= coupons.size() ? sw(coupons.get(p1 - 1)) : new byte[]{0x6A, (byte) 0x83};
            }
            if (ins == 0xB2 && p2 == 0x0C) {
                byte[] membership = memberships.get(p1);
                return sw(membership == null ? new byte[]{(byte) 0xFF} : membership);
            }
        }
        return new byte[]{0x6D, 0x00};
    }

    private List<Applet> onCard(String kind) {
        List<Applet> list = new ArrayList<>();
        for (Applet applet : applets.values()) {
            if (kind.equals(applet.kind) && applet.onCard()) {
                list.add(applet);
            }
        }
        return list;
    }

    // ---- bytes ----

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    static byte[] hexBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static byte[] bcd(String digits, int length) {
        StringBuilder padded = new StringBuilder(digits);
        while (padded.length() < length * 2) {
            padded.insert(0, '0');
        }
        return hexBytes(padded.toString());
    }

    private static byte[] text(String text, int length) {
        byte[] out = new byte[length];
        java.util.Arrays.fill(out, (byte) ' ');
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, out, 0, Math.min(length, bytes.length));
        return out;
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] sw(byte[] data) {
        byte[] out = new byte[data.length + 2];
        System.arraycopy(data, 0, out, 0, data.length);
        out[data.length] = (byte) 0x90;
        out[data.length + 1] = 0x00;
        return out;
    }
}
