/*
 * Resolves XPath namespace prefixes from one map in which each constructor first binds ds to the
 * XML Signature namespace; later bindings replace any earlier URI for the same prefix.
 */
package it.ralvanex.epc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class DSNamespaceContext implements NamespaceContext {

    private Map namespaces = new HashMap();

    public DSNamespaceContext() {
    	namespaces.put("ds", "http://www.w3.org/2000/09/xmldsig#");
    }
    
    public DSNamespaceContext(Map namespaces) {
    	this();
    	// Runs after this(), so a ds entry in the given map overrides the default.
    	this.namespaces.putAll(namespaces);
    }

    public String getNamespaceURI(String prefix) {
        return (String) namespaces.get(prefix);
    }
    
    public void putPrefix(String prefix, String uri){
    	this.namespaces.put(prefix, uri);
    }

    /**
     * Reverse lookup by linear scan; when several prefixes share one URI, the first in hash-map
     * order wins.
     */
    public String getPrefix(String namespace) {
    	Iterator keys = this.namespaces.keySet().iterator();
    	while (keys.hasNext()) {
    		String p = (String) keys.next();
    		String n = (String) namespaces.get(p);
    		if (n.equals(namespace))
    			return p;
    	}
    	return null;
    }

    public Iterator getPrefixes(String val) {
        return this.namespaces.keySet().iterator();
    }
}
