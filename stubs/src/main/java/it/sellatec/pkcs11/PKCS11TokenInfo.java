/*
 * Stand-in for the Sellatec PKCS#11 wrapper (it.sellatec.pkcs11.PKCS11TokenInfo), which cannot be had:
 * the token information the project reads (CK_TOKEN_INFO).
 */
package it.sellatec.pkcs11;

public record PKCS11TokenInfo(String manufacturer, String serialNumber) {}
