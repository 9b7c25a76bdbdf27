/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.provider.ExternalServerHelper), which cannot be
 * had: the link to an external signing server that the program hosting the library hands in (ArubaKey keeps it
 * for the ExternalServerToken of its "EXT_" keys). The project calls no member of it.
 */
package it.sellatec.ellips.capi.provider;

public interface ExternalServerHelper {
}
