/*
 * Certificate type codes; getCertList asks for user certificates and parses with ALL.
 */
package com.nortevia.xecure.component;

public interface CertType {
    int  mCERT_TYPE_ROOT = 0;
    int  mCERT_TYPE_CA = 1;
    int mCERT_TYPE_USER = 2;
    int mCERT_TYPE_ALL = 3;

}
