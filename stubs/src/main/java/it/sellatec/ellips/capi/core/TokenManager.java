/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.core.TokenManager), which cannot be had:
 * a plug-in that makes tokens of the types it knows. TokenHelper finds the managers listed in
 * META-INF/services/it.sellatec.ellips.capi.core.TokenManager.
 */
package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.Provider;

public interface TokenManager {

    /** The provider that signs with the key, or null when the key is not one of this manager's. */
    Provider retriveProviderForKey(PrivateKey key);

    TokenSpi retriveTokenByAlias(String alias);

    /** A new, not yet initialized token of the type, or null when the type is not one of this manager's. */
    TokenSpi initToken(String tokenType);
}
