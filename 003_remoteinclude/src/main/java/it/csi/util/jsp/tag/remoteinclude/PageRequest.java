/*
 * Fetches a remote resource over HTTP GET and returns its response body as bytes.
 * getRemoteResource does the work, and getHtmlCode only delegates to it. A null or empty URL, a
 * status other than 200, and any exception raised during the request are all logged and rethrown
 * as RemoteResourceException carrying the URL. The context name set through setAppContextName
 * names both the per-call StopWatch and the logger.
 */
package it.csi.util.jsp.tag.remoteinclude;

import it.csi.util.performance.StopWatch;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class PageRequest implements Serializable
{
///////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////
//
// Public methods
//
///////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////


	public PageRequest ()
	{
	}


///////////////////////////////////////////////////////////////////

	/**
	 * Ricerca di un file (risorsa remota) a partire dal proprio URL.
	 * 
	 * @param	String	urlOfPageToRequest : URL.
	 * @return	byte[] : risorsa.
	 */
	public byte[] getHtmlCode (String urlOfPageToRequest) throws RemoteResourceException
	{
		// Same behaviour, result and exceptions as getRemoteResource, since it only forwards the
		// URL.
		return getRemoteResource(urlOfPageToRequest);
	}


///////////////////////////////////////////////////////////////////

	/**
	 * Ricerca di una risorsa remota a partire dal proprio URL.
	 * 
	 * @param	String  	urlOfPageToRequest : URL della risorsa remota.
	 * @return	byte[]  	risorsa remota.
	 */
	public byte[] getRemoteResource (String urlOfPageToRequest)
		throws RemoteResourceException
	{
		byte[]				htmlCode = null ;
		int 				statusCode = 0 ;
		HttpClient			client = null ;
		StopWatch			watcher = new StopWatch (_appContextName) ;
		
		GetMethod			method = null ;
		Logger 				l = getLogger () ;
		
		l.debug ("[PageRequest::getRemoteResource] BEGIN") ;
		// Validation runs before the StopWatch starts, so a rejected URL produces no timing dump;
		// the exception still records the null or empty URL.
		if (urlOfPageToRequest == null || urlOfPageToRequest.length () == 0)
		{
			l.error ("Impossibile accedere ad una risorsa remota con url nullo o vuoto");
			throw new RemoteResourceException (urlOfPageToRequest, 
					new IllegalArgumentException ("Impossibile accedere ad una risorsa remota con url vuoto o nullo")) ;
		}

		// The watch is stopped and dumped in the finally block, so elapsed time is logged for
		// successful and failed requests alike.
		watcher.start () ;
		client = new HttpClient () ;

		l.debug ("[PageRequest::getRemoteResource] accesso alla risorsa: " + urlOfPageToRequest) ;
		l.debug ("[PageRequest::getRemoteResource] timeout di default: " + DEFAULT_CONNECTION_TIMEOUT) ;
		// The value is in milliseconds, so 30000 gives the 30 seconds noted at the constant.
		client.setConnectionTimeout (DEFAULT_CONNECTION_TIMEOUT) ;

		method = new GetMethod (urlOfPageToRequest) ;
		try
		{
			statusCode = client.executeMethod(method);
			// Only 200 counts as success; for example, a 404 or a 204 is logged with its status
			// line and raised as an error.
			if (statusCode != HttpStatus.SC_OK)
			{
				l.error("Errore HTTP (" + statusCode + "-" + method.getStatusLine() + ") nell'accesso alla risorsa " + urlOfPageToRequest);
				throw new RemoteResourceException(
						urlOfPageToRequest, 
						new Exception ("Errore HTTP (" + statusCode + "-" + method.getStatusLine() + ") nell'accesso alla risorsa.")) ;
			}
			else
			{
				htmlCode = method.getResponseBody() ;
				l.debug ("[PageRequest::getRemoteResource] risorsa letta:" + (new String (htmlCode))) ;
			}
		} 
		catch (HttpException e)
		{
			l.error ("Fatal protocol violation: " + e.getMessage(), e);
			throw new RemoteResourceException (urlOfPageToRequest, e) ;
		} 
		catch (IOException e)
		{
			l.error ("Fatal transport error: " + e.getMessage(), e);
			throw new RemoteResourceException(urlOfPageToRequest, e) ;
		} 
		catch (Exception e)
		{
			l.error ("Fatal transport error: " + e.getMessage(), e);
			throw new RemoteResourceException (urlOfPageToRequest, e) ;
		} 
		finally
		{
			// The connection is released on every path once the GetMethod exists, including every
			// error path.
			method.releaseConnection() ;
	    	watcher.stop () ;
	    	watcher.dumpElapsed ("Reperimento risorsa remota","requestRemotePage()", LOGGER_SUFFIX, urlOfPageToRequest) ;
		}

		l.debug ("[PageRequest::getRemoteResource] END") ;
		return htmlCode ;
	}


///////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////
//
// Private methods
//
///////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////

	/*
	 * Utilita' logging.
	 */
	private Logger getLogger ()
	{
		// The logger is transient, so after deserialization it is null and rebuilt here. Its name
		// is fixed at the first call, so a later setAppContextName does not rename it.
		if (logger == null)
			logger = Logger.getLogger (_appContextName + "." + LOGGER_SUFFIX) ;
		return logger ;
	}


	/**
	 * Takes effect on the next StopWatch at once, but on the logger only if no message has been
	 * logged yet.
	 */
	public void setAppContextName (String ctx)
	{
		_appContextName = ctx ;
	}


///////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////
//
// Private data
//
///////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////

	
	/** Suffisso del logger...
	 */
	private static final String LOGGER_SUFFIX 		= "REMINCL";

	private static final long   serialVersionUID = -5911671540707886644L;

	/** Time-out di default per il reperimento HTTP.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT 		= 30000; // 30 sec.
	
	/** Logger della classe. */
	private transient Logger logger = null ;
	
	private String _appContextName = "<unknown>" ;

}
