/*
 * Holds one public, mutable domain string set at construction.
 */
package io.dallelin.android.objects;

public class CCDomainString {

    public String domain;

    public CCDomainString(String domain){
        this.domain = domain;
    }
}
