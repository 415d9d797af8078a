/*
 * Base for request objects that carry a USP header; subclasses inherit the public header field,
 * which stays null until setHeader or setUspHeader assigns one.
 */
package com.skt.usp.tools.dao.protocol.usp;

import android.content.Context;

import com.skt.usp.tools.dao.AbstractDao;

public abstract class AbstractUspRequest extends AbstractDao {

    public HeaderOfUsp header = null;

    /*
     * return usp header object
     */
    public HeaderOfUsp getHeader() {
        return this.header;
    }

    /*
     * set usp header
     */
    public void setHeader(HeaderOfUsp header) {
        this.header = header;
    }
    /*
     * Description : set UspHeader. 
     */
    public void setUspHeader(Context context, String packageName, String componentId) {
        // Replaces any existing header with a freshly built one.
        this.header = new HeaderOfUsp(context, packageName, componentId);
    }
}
