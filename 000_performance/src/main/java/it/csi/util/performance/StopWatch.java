package it.csi.util.performance;

import org.apache.log4j.Logger;

/**
 * Misura il tempo trascorso tra start() e stop() e lo registra con dumpElapsed.
 * 
 * <p>
 * Il logger e' "util.performance", preceduto dal nome passato al costruttore e dal punto
 * (es.: nomeApp.util.performance).
 */
public class StopWatch {
	private static final String LOGGER_NAME_POSTFIX = "util.performance";

	private Logger logger = null;
	private long startTime = 0L;
	private long stopTime = 0L;

	public StopWatch(String appCode) {
		logger = Logger.getLogger(appCode == null ? LOGGER_NAME_POSTFIX : appCode + "." + LOGGER_NAME_POSTFIX);
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	/**
	 * Registra una riga con classe, metodo, contesto, messaggio e i millisecondi tra start e stop.
	 */
	public void dumpElapsed(String className, String methodName, String context, String message) {
		logger.debug("[" + className + "::" + methodName + "] " + context + " - " + message
				+ " - tempo trascorso: " + (stopTime - startTime) + " ms");
	}
}
