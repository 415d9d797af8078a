/*
 * Content-level codes for certificate tree queries, such as getCertList's simple list.
 */
package com.nortevia.xecure.component;

public interface CertContentLevel {
    int  mCERT_CONTENT_LEVEL_FULL = 0;
    int mCERT_CONTENT_LEVEL_SIMPLE_LIST = 5;
}
