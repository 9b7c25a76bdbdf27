package it.ralvanex.epc;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/*
 * Resolver per la verifica delle liste firmate: nessun riferimento fuori dal documento viene risolto
 * (niente accessi in rete o su file); i riferimenti interni ("" e "#id") restano ai resolver standard.
 */
public class OfflineResolver extends ResourceResolverSpi {

	@Override
	public boolean engineCanResolveURI(ResourceResolverContext context) {
		String uri = context.uriToResolve;
		return uri != null && !uri.equals("") && !uri.startsWith("#");
	}

	@Override
	public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
		throw new ResourceResolverException("generic.EmptyMessage", new Object[] { "Riferimento esterno non ammesso: " + context.uriToResolve }, context.attr, context.baseUri);
	}
}
