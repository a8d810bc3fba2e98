package it.csi.util.jsp.tag.remoteinclude;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Writes the body of a remote URL into the page. The URL is optionally prefixed by a named
 * provider base, and results come from one PageCache shared through application scope.
 */
public class RemoteIncludeTag extends TagSupport 
{
	/**
	 * URL della risorsa remota da includere nella pagina...
	 */
	private String url;

	
	/**
	 * Nome del repository di risorse
	 */
	private String resourceProvider ;
	
	/**
	 * Configurazione della var. di contesto relativa al nome del
	 * logger da utilizzare
	 */
	private String loggerConfigParameter = "loggerName" ;
	
	
	public RemoteIncludeTag() 
	{
	    super();
	}

	/**
	 * Manipolazione del recupero della URL
	 */
	public String getUrl() 
	{
		return url;
	}

	public void setUrl(String url) 
	{
		this.url = url;
	}

	
	private Logger getLogger ()
	{
		if (logger == null)
		{
			logger = Logger.getLogger (this.getClass()) ;
		}
		return logger ;
	}

	
	public int doEndTag () throws JspTagException 
	{
		String 		baseUrl   = null ;

		
		try
		{
			PageCache cp = null ;
			byte[] actualExcerpt = null ;
			String actualUrl = null ;

			String contextCacheTime = pageContext
					.getServletContext().getInitParameter ("remincl.cache.time") ;
			
			// The base comes from the context init parameter "remincl.resource.provider." plus the
			// provider name. If that parameter is missing, baseUrl stays null and the url
			// attribute is used as it is.
			if (resourceProvider != null)
				baseUrl = pageContext.getServletContext().getInitParameter("remincl.resource.provider." + resourceProvider) ;

			getLogger().debug ("baseUrl: ["+baseUrl +"], cacheTime: [" + contextCacheTime + "]") ;        					
			
			getLogger().debug ("Localizzazione del PageCache nello scope...") ;
			// The cache time from "remincl.cache.time" is read only when the shared cache is first
			// created. Later changes to it have no effect on an existing cache.
			if (pageContext.getAttribute (PAGE_CACHE_ID, PageContext.APPLICATION_SCOPE) == null)
			{
				getLogger().debug ("il PageCache non è ancora presente nello scope APPLICATION.. lo creo ora") ;							
				long cacheTimeAsLong = PageCache.DEFAULT_CACHE_TIME ;
				if (contextCacheTime != null && contextCacheTime.length () != 0)
					cacheTimeAsLong = Long.parseLong (contextCacheTime) ;
				cp = new PageCache (cacheTimeAsLong) ;
				String appContextName = pageContext.getServletContext().getInitParameter (loggerConfigParameter) ;
				if (appContextName != null)
					cp.setAppContextName (appContextName) ;
				pageContext.setAttribute (PAGE_CACHE_ID, cp, PageContext.APPLICATION_SCOPE);
			}
			else
			{
				getLogger().debug ("utilizzo il PageCache presente nello scope APPLICATION");						
				cp = (PageCache)pageContext.getAttribute (PAGE_CACHE_ID, PageContext.APPLICATION_SCOPE);
			}

			/*
			 * Recupero del codice della pagina da url e da riferimento
			 * all'excerpt...
			 */
			if (baseUrl != null)
			{
				actualUrl = baseUrl + getUrl ();
			}
			else
			{
				actualUrl = getUrl () ;
			}
			
			if (actualUrl == null)
				actualExcerpt = null ;
			else
				actualExcerpt = cp.requestRemotePage (actualUrl) ;
	
			// "scoppiettata" dei bytes, magari c'e' di meglio da fare
			if (actualExcerpt != null)
				pageContext.getOut().write (new String (actualExcerpt)) ;
		}

		catch (IOException e)
		{ 
			// Both write failures and fetch failures surface as JspTagException.
			throw new JspTagException
				("IO Error: "+e.getClass()+","+e.getMessage()) ;
		} 
		catch (RemoteResourceException e)
		{
			throw new JspTagException
				("IO Error: "+e.getClass()+","+e.getMessage()) ;
		}
    
		// Processing of the rest of the JSP continues after the include.
		return EVAL_PAGE;
	}

	/**
	 * Propriety relativa al nome del provider da utilizzare per il
	 * reperimento di risorse remote.
	 */
	public String getResourceProvider ()
	{
		return resourceProvider;
	}

	/**
	 * Propriety relativa al nome del provider da utilizzare per il
	 * reperimento di risorse remote.
	 */
	public void setResourceProvider (String resourceProvider)
	{
		this.resourceProvider = resourceProvider;
	}


	/**
	 * Propriety relativa al nome del parametro di configurazione relativo al
	 * del logger.
	 * 
	 * Default: "loggerName"
	 */
	public String getLoggerConfigParameter ()
	{
		return loggerConfigParameter;
	}

	/**
	 * Propriety relativa al nome del parametro di configurazione relativo al
	 * del logger.
	 * 
	 * Default: "loggerName"
	 */
	public void setLoggerConfigParameter (String loggerConfigParameter)
	{
		this.loggerConfigParameter = loggerConfigParameter;
	}
	
	
	////////////////////////////////////////////////////////////////////
	// Costanti
	////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = -8165898100902555915L;

    /**
     * Chiave con cui si recupera l'attributo contenente il
     * riferimento al PageCache nello scope di applicazione o di sessione
     */
    public final static String PAGE_CACHE_ID = "cp" ;
	
    /** Logger della classe. */
	private transient Logger logger = null ;
}
