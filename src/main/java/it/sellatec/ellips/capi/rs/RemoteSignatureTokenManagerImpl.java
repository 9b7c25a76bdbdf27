/*
 * Implements TokenManager by mapping keys, aliases and type names to signature tokens and their
 * provider. Failed lookups return null instead of throwing: a key that is not a
 * Sellatec_PrivateKey, an alias that Token.getTokenSpi rejects with CapiException, or an
 * unrecognized type name.
 */
package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenManager;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.capi.provider.Token;

import java.security.PrivateKey;
import java.security.Provider;

import org.slf4j.Logger;

public class RemoteSignatureTokenManagerImpl implements TokenManager {


	/** SLF4J Logger */
	private static final Logger logger = Trace.getLogger("Token");

	@Override
	public Provider retriveProviderForKey(PrivateKey key) {
		if (key instanceof Sellatec_PrivateKey)
			return SellatecSingleton.getSellatecProvider();
		return null;
	}

	@Override
	public TokenSpi retriveTokenByAlias(String alias) {
		TokenSpi objTokenReturn;
		try {
			objTokenReturn = Token.getTokenSpi(alias);
		} catch (CapiException ex) {
			logger.info("Nessun Token Trovato per questo alias.");
			objTokenReturn = null;
		}
		return objTokenReturn;
	}

	@Override
	public TokenSpi initToken(String tokenType) {
		TokenSpi tk = null;
		// Exact, case-sensitive match on two type names; anything else returns null, and a null
		// tokenType throws NullPointerException.
		if (tokenType.equals("RemoteSignatureToken")) {
			logger.debug("trying to load Remote Signature Token...");
			tk = new RemoteSignatureToken();
		}
		if (tokenType.equals("ARSSSignatureToken")) {
			logger.debug("trying to load ARSS Signature Token...");
			tk = new ARSSSignatureToken();
		}
		return tk;
	}

}
