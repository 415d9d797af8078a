/*
 * Value object describing a USP agent by client type, client id, package name, component id and
 * stId, all set together by the constructor and readable or replaceable through plain accessors.
 * Its toString joins four of those fields with semicolons for a compact text form.
 */
package com.skt.usp.tools.dao.protocol.usp;

import com.skt.usp.tools.dao.AbstractDao;

public class USPAgent extends AbstractDao {
    public String client_type = null;
    public String client_id = null;
    public String pkgName = null;
    public String compId = null;
    public String stId = null;
    
    public USPAgent(String cType, String cID, String pkg, String compId, String stId) {
        this.client_type = cType;
        this.client_id = cID;
        this.pkgName = pkg;
        this.compId = compId;
        this.stId = stId;
    }
    
    public String getClientId() {
        return client_id;
    }
    
    public String getClientType() {
        return client_type;
    }
    

    public String getCompId() {
        return compId;
    }
    

    public String getPkgName() {
        return pkgName;
    }
    
    public String getStId() {
        return stId;
    }
    
    public void setClientId(String client_id) {
        this.client_id = client_id;
    }
    public void setClientType(String client_type) {
        this.client_type = client_type;
    }
    
    public void setCompId(String compId) {
        this.compId = compId;
    }
    
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
    
    public void setStId(String stId) {
        this.stId = stId;
    }
    
    @Override
    public String toString() {
        // stId is left out; for example, type PHONE, id 123, package a.b and component c give
        // "PHONE;123;a.b;c", and null fields print as "null".
        return client_type+ ";" + client_id + ";" + pkgName + ";" + compId;
    }
}
