/*
 * Intent extra keys; login and changePwd set the search value, and login also sets the media ID.
 */
package com.nortevia.xecure.component;

public interface IntentKey {
    String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
    String mSearchValueKey = "search_value_key";
    String mMediaIDKey = "media_id_key";
}
