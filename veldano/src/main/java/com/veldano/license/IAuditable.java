package com.veldano.license;

/**
 * Marks a part whose use of the licence is audited by the LicenseManager.
 */
public interface IAuditable {

}
