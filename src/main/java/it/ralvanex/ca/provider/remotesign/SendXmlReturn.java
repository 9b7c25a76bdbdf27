package it.ralvanex.ca.provider.remotesign;

/**
 * Risposta di un invio XML ai gateway: l'XML ricevuto e la URL che ha risposto ("" se nessuna).
 */
public class SendXmlReturn {

	private String xml;
	private String url;

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
