/*
 * Holds the USP header fields: the caller's identity, set at construction, plus a result code and
 * message that start null and are filled only through their setters.
 */
package com.skt.usp.tools.dao.protocol.usp;

import android.content.Context;

import com.skt.usp.tools.dao.AbstractDao;
import com.skt.usp.utils.Telephone;

public class HeaderOfUsp extends AbstractDao {

	/**
	 * The constructor never sets the result fields, so null means no result has been recorded.
	 */
	public String result_code = null;
	public String result_msg = null;
	public String client_type = null;
	public String client_id = null;
	public String package_name = null;
	public String component_id = null;
	
	/*
	 * Description : initialize UspHeader
	 */
	public HeaderOfUsp(Context context, String packageName, String componentId) {
		this.package_name = packageName;
		this.component_id = componentId;
		// Client type is chosen once here: an emulator gives "EMUL" and any other device gives
		// "PHONE"; setClientType can override it later.
		if (Telephone.isEmulator()) {
			this.client_type = "EMUL";
		} else {
			this.client_type = "PHONE";
		}
		// Client id is whatever Telephone.getMdn returns for this context; setClientId can replace
		// it.
		this.client_id = Telephone.getMdn(context);
	}

	public String getClientId() {
		return this.client_id;
	}

	public String getClientType() {
		return this.client_type;
	}

	public String getComponentId() {
		return this.component_id;
	}

	public String getPackageName() {
		return this.package_name;
	}

	public String getResultCode() {
		return this.result_code;
	}

	public String getResultMsg() {
		return this.result_msg;
	}

	public void setClientId(String client_id) {
		this.client_id = client_id;
	}

	public void setClientType(String client_type) {
		this.client_type = client_type;
	}

	public void setComponentId(String component_id) {
		this.component_id = component_id;
	}

	public void setPackageName(String package_name) {
		this.package_name = package_name;
	}

	public void setResultCode(String code) {
		this.result_code = code;
	}

	public void setResultMsg(String message) {
		this.result_msg = message;
	}
}
