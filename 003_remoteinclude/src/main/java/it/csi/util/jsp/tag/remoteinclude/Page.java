package it.csi.util.jsp.tag.remoteinclude;

import java.io.Serializable;

/**
 * Una pagina in cache: il codice in bytes e l'istante di immissione (millisecondi, come stringa).
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] code = null;

	private String time = null;

	public byte[] getCode() {
		return code;
	}

	public void setCode(byte[] code) {
		this.code = code;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
