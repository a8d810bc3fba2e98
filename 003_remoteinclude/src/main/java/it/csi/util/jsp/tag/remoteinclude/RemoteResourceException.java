package it.csi.util.jsp.tag.remoteinclude;

/**
 * Errore nel reperimento di una risorsa remota; il messaggio riporta la URL.
 */
public class RemoteResourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteResourceException(String url, Throwable cause) {
		super("Errore nel reperimento della risorsa remota: " + url, cause);
	}
}
