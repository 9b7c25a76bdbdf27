/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.core.VerifiedSignatureToken), which cannot be
 * had: a token that signs a whole CMS SignerInfo (P7M_SINFO) or XML SignedInfo (XML_SINFO) on the server side.
 */
package it.sellatec.ellips.capi.core;

public interface VerifiedSignatureToken {

    byte[] verifiedSignarute(byte[] digest, String alias) throws CapiException;

    byte[] xmlVerifiedSignarute(byte[] input, String alias) throws CapiException;
}
