/*
 * Carries the agent's JSON answer across Binder as its text alone and rebuilds it on the other
 * side by parsing that text.
 */
package com.priralio.usimlib;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TSM agent's answer to a request, as JSON (result_code, result_msg and the request's fields).
 */
public class TsmResponse extends JSONObject implements Parcelable {

    /**
     * Starts with no fields, to be filled with put calls.
     */
    public TsmResponse() {
    }

    public TsmResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written, so the receiver sees the fields a JSON string can carry
        // and no other state.
        dest.writeString(toString());
    }

    public static final Parcelable.Creator<TsmResponse> CREATOR = new Parcelable.Creator<TsmResponse>() {
        public TsmResponse createFromParcel(Parcel source) {
            try {
                // A parse failure is rethrown as IllegalArgumentException, because
                // createFromParcel cannot throw the checked JSONException.
                return new TsmResponse(source.readString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public TsmResponse[] newArray(int size) {
            return new TsmResponse[size];
        }
    };
}
