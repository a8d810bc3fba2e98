package it.csi.util.jsp.tag.remoteinclude;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps fetched pages in memory keyed by the exact URL string. Each entry records its bytes and
 * the time it was stored, in milliseconds. It is Serializable, but the logger is transient and is
 * rebuilt on first use.
 */
public class PageCache implements Serializable {
 
	////////////////////////////////////////////////////////////////////
	// Metodi Public
	////////////////////////////////////////////////////////////////////
	

	/*
	 * Costruttori
	 */
	public PageCache ()
	{
		cachedPage	= new HashMap () ;
		cacheTime	= DEFAULT_CACHE_TIME ;
		httpPageRequest = new PageRequest () ;
	}

	public PageCache (long ct)
	{
		// Runs the default constructor first so the map and the PageRequest exist before the cache
		// time is overridden.
		this () ;
		cacheTime	= ct ;
	}
	
	
	/*
	 * Impostazione del tempo di caching.
	 * Il valore viene confrontato con l'eta' della pagina espressa in secondi.
	 * Se non viene invocato vale DEFAULT_CACHE_TIME.
	 */
	public void setCacheTime (long ct)
	{
		cacheTime = ct ;
	}
	

	/*
	 * Recupero del tempo di caching
	 */
	public long getCacheTime ()
	{
		return cacheTime ;
	}
	
	

	/*
	 * Richiesta di una pagina remota, il risultato sara' la risorsa formattata come
	 * array di bytes (byte[]), se la risorsa non e' in cache oppure e' scaduta
	 * viene reperita dal web.
	 * Lancia un'eccezione RemoteResourceException in caso di errori di connessione
	 * (i dettagli sono registrati nel log).
	 * 
	 * @param urlOfPageToRequest	Identificativo della pagina (URL).
	 */
	public byte[] requestRemotePage (String urlOfPageToRequest)
		throws RemoteResourceException
	{
		Page htmlPage = null ;
		Logger l = getLogger() ;
		l.debug ("[PageCache::requestRemotePage] - BEGIN") ;
		l.debug ("[PageCache::requestRemotePage] - page=" + urlOfPageToRequest) ;

		
		Date currentDate = new Date () ;
		// The timestamp is kept as a decimal string of epoch milliseconds, and isCached parses it
		// back with Long.parseLong.
		String currentTime = Long.toString (currentDate.getTime ()) ;
		// A URL that is missing or stale is fetched and stored. If the fetch throws, nothing is
		// stored and any older entry stays as it was.
		if (!isCached (urlOfPageToRequest, currentTime, cacheTime))
		{
			l.debug ("[PageCache::requestRemotePage] pagina non in cache: recupero da remoto") ;
			byte[] newCode = httpPageRequest.getRemoteResource (urlOfPageToRequest) ;			
			// The stored time is the moment the request began, not when the fetch finished, so a
			// slow fetch counts against the page's age.
			cachePage (urlOfPageToRequest, newCode, currentTime) ;
		}

		
		// The entry is always present at this point, either found fresh or just stored by
		// cachePage.
		htmlPage = (Page)cachedPage.get (urlOfPageToRequest) ;
		l.debug ("[PageCache::requestRemotePage] - END") ;
		return htmlPage.getCode () ;
	}
	


	////////////////////////////////////////////////////////////////////
	// Metodi Privati
	////////////////////////////////////////////////////////////////////

	
	/*
	 * Verifica se una determinata pagina e' gia' stata inserita
	 * in cache. 
	 */
	private boolean isCached (String url, String currentTime, long cacheTime)
	{
		if (cachedPage.containsKey (url))
		{
			getLogger().debug ("[PageCache::cachePage] la URL " + url + " e' gia' presente in cache") ;
			/*
			 *  Sottraiamo i due tempi (trasformati in secondi) e verifichiamo che
			 *	non superi il tempo di cache, se cio' avviene non va ricaricata
			 *	(e` ancora valida)
			 */
			Page page = (Page) this.cachedPage.get (url) ;
			long pageTime = Long.parseLong (page.getTime ()) ;
			long currentTimeAsLong = Long.parseLong (currentTime) ;
			// Each time is truncated to whole seconds before subtracting. For example, 1500 ms
			// stored and 2400 ms now give 2 - 1 = 1 second, not 0.9.
			long deltaTime = ((currentTimeAsLong/1000)-(pageTime/1000)) ;
			// Only an age strictly greater than cacheTime forces a reload. An age equal to
			// cacheTime still counts as fresh.
			if (deltaTime > cacheTime)
			{
				getLogger().debug ("[PageCache::cachePage] e dev'essere ricaricata in cache") ;
				return false ;
			}
			else
			{
				getLogger().debug ("[PageCache::cachePage] ed è in cache da poco") ;
				return true ;
			}
		}
		else
		{
			getLogger().debug ("[PageCache::cachePage] la URL " + url + "non è ancora presente in cache") ;
			return false ;
		}
	}
	


	/*
	 * Inserisce o aggiorna una pagina in cache.
	 */
	private void cachePage (String url, byte[] code, String currentTime)
	{
		Page    page = null ;
		// An existing Page object is updated in place rather than replaced, so the map keeps the
		// same instance.
		if (this.cachedPage.containsKey (url))
		{
			getLogger().debug ("[PageCache::cachePage] aggiorno il codice nella cache")  ;
			page = (Page) this.cachedPage.get (url) ;
			page.setCode (code) ;
			page.setTime (currentTime) ;
		}
		else
		{
			getLogger().debug ("[PageCache::cachePage] immetto il codice nella cache") ;
			page = new Page () ;
			page.setCode (code) ;
			page.setTime (currentTime) ;
			this.cachedPage.put (url, page) ;
		}
	}


	/*
	 * Cancellazione del PageCache.
	 */
	public void clearCache ()
	{
		getLogger().debug ("[PageCache::cachePage] clearCache")  ;
		this.cachedPage.clear () ;
	}

	
	/*
	 * Utilita' logging.
	 */
	private Logger getLogger ()
	{
		// The logger name is fixed the first time it is built. Calling setAppContextName after
		// anything has been logged does not rename it.
		if (logger == null)
			logger = Logger.getLogger (_appContextName + "." + LOGGER_SUFFIX) ;
		return logger ;
	}
	
	
	public void setAppContextName (String ctx)
	{
		_appContextName = ctx ;
		// Passes the context on so that the fetcher's logger and stopwatch use the same context
		// name.
		if (httpPageRequest != null)
			httpPageRequest.setAppContextName (ctx) ;
	}
	
	
	////////////////////////////////////////////////////////////////////
	// Dati membro
	////////////////////////////////////////////////////////////////////
	
	
	/** Suffisso del logger...
	 */
	private static final String LOGGER_SUFFIX 		= "REMINCL";

	private static final long serialVersionUID = -823010040222100726L ;
	
	/** Logger della classe
	 */
	private transient Logger logger = null ;
	
	/** Periodo di cache di default: un giorno, in secondi
	 */
	public static final long DEFAULT_CACHE_TIME = 24*60*60 ;
	
	/** Hash map di chiavi KEY=URL, VALUE=Page, dove
	 *  Page e' una struttura che contiene:
	 *  - code: codice della pagina <>>espresso in bytes<<>
	 *  - time: timeStamp di immisione in cache
	 */
	private Map cachedPage = null ;
	
	/**
	 *  periodo di validita' cache.
	 */
	private long cacheTime = 0;
		
	/** Istanza a servizio di PageCache
	 */
	private PageRequest httpPageRequest = null ;
	
	
	private String _appContextName = "<unknown>" ;
}
