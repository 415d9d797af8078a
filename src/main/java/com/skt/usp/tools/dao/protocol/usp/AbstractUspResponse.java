/*
 * Base for response objects holding a USP header; the header field starts null and is filled only
 * through setHeader or direct assignment.
 */
package com.skt.usp.tools.dao.protocol.usp;

import com.skt.usp.tools.dao.AbstractDao;

public abstract class AbstractUspResponse extends AbstractDao {
    public HeaderOfUsp header = null;

    /*
     * Description : Get Usp Header
     */
    public HeaderOfUsp getHeader() {
        return this.header;
    }

    /*
     *  Description : Set Usp Header
     */
    public void setHeader(HeaderOfUsp header) {
        this.header = header;
    }

}
