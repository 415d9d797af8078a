/*
 * Carries a TSM request across Binder as two strings, its type and then its JSON text, and
 * rebuilds it by parsing on the receiving side.
 */
package com.priralio.usimlib;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TSM request: its type and its parameters as JSON. getType answers the very string the request
 * was made with, as TsmClient compares it with ==.
 */
public class TsmRequest extends JSONObject implements Parcelable {
    private final String type;

    public TsmRequest(String type) {
        this.type = type;
    }

    private TsmRequest(String type, String json) throws JSONException {
        super(json);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written before the JSON text. createFromParcel reads in that order, so a
        // request of type t with no fields crosses as t and then {}.
        dest.writeString(type);
        dest.writeString(toString());
    }

    public static final Parcelable.Creator<TsmRequest> CREATOR = new Parcelable.Creator<TsmRequest>() {
        public TsmRequest createFromParcel(Parcel source) {
            try {
                // Java evaluates constructor arguments left to right, so the first readString is
                // the type and the second is the JSON. Text that fails to parse becomes
                // IllegalArgumentException, because createFromParcel can declare no checked
                // exception.
                return new TsmRequest(source.readString(), source.readString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public TsmRequest[] newArray(int size) {
            return new TsmRequest[size];
        }
    };
}
