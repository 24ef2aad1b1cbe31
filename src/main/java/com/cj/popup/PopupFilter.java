/*
 * Injects a popup-opening script at the front of HTML responses, using the url and window init
 * parameters. Configuration comes from init or the first setFilterConfig call, and destroy clears
 * it. While the config or either parameter is missing, requests pass straight down the chain.
 * Otherwise the chain writes into a CharWrapper, and the filter then copies the captured bytes to
 * the real response, prefixing the script only when the content type mentions html.
 */
package com.cj.popup;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class PopupFilter implements Filter
{
	private static final String VERSION = "ver. 1.4";
	private static final String CPR = "(c) Example Vendor contact@vendor.example ";
    private static final String URL = "url";
    private static final String WINDOW = "window";
    /**
     * The pieces join as SCRIPT_START, url, SCRIPT_MIDDLE, window, SCRIPT_END, so url is the
     * window.open address and window its third argument, with the window name fixed.
     */
    private static final String SCRIPT_START = "\n<script language=\"JavaScript\">\nwindow.open('";
    private static final String SCRIPT_MIDDLE = "','PopupFilter','";
    private static final String SCRIPT_END = "');\n</script>\n";
    private FilterConfig config;
	/**
	 * Whether this filter is still unconfigured; once its init or setFilterConfig has run, later
	 * setFilterConfig calls are ignored.
	 */
	private boolean no_init = true;

    public void init( FilterConfig config ) throws ServletException
    {
        this.config = config;
		no_init = false;
		System.out.println( "Popup filter " + CPR + VERSION );
    }

    public void destroy( )
    {
        this.config = null;
    }

    public FilterConfig getFilterConfig()
    {
        return this.config;
    }

    /**
     * Takes a String and does nothing; only the FilterConfig overload stores configuration.
     */
    public void setFilterConfig( String param ){ }

    public void setFilterConfig( FilterConfig config )
    {
        if ( no_init )
		{
			no_init = false;
        	this.config = config;
			System.out.println( "Popup filter " + CPR + VERSION );
		}
    }

    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        // Config is null before init and again after destroy, so the request is passed through
        // untouched.
        if (this.config == null)
            chain.doFilter( request, response );
        else {
            String url = this.config.getInitParameter( PopupFilter.URL );
            String window = this.config.getInitParameter( PopupFilter.WINDOW );
            if ( url == null ) {
                System.out.println( "Popup filter: could not get initial parameter " + PopupFilter.URL );
		chain.doFilter( request, response );
            }
            else if ( window == null ) {
                System.out.println( "Popup filter: could not get initial parameter " + PopupFilter.WINDOW );
		chain.doFilter( request, response );
            }

            else {
 
        	// The chain writes into the wrapper rather than the real response, so the script can
        	// still be placed before the page body.
        	CharWrapper wrapper = new CharWrapper( ( HttpServletResponse ) response );
       		chain.doFilter( request, wrapper );
		// we can obtain the buffer at this point

        	String type = wrapper.getContentType();
      		// Without a content type the captured bytes are copied out as they are, with no
      		// script.
      		if ( type != null ) {
        		response.setContentType( type );
        		// copy the buffered bytes out
        		OutputStream out = response.getOutputStream( );
        		byte[ ] data = wrapper.getData( );
	        	// Substring test, so both "text/html" and "text/html; charset=UTF-8" get the
	        	// script.
	        	if ( type.indexOf( "html" ) >= 0 ) { // only for html
	            		// Sums the String lengths with the captured byte count; for example url
	            		// "p.html" (6) and window "width=200" (9) add 15 to the three fixed script
	            		// lengths.
	            		response.setContentLength( PopupFilter.SCRIPT_START.length( ) + url.length( ) + PopupFilter.SCRIPT_MIDDLE.length( ) + window.length( ) + PopupFilter.SCRIPT_END.length( ) + data.length );
	            		out.write( PopupFilter.SCRIPT_START.getBytes( ) );
	            		out.write( url.getBytes( ) );
	            		out.write( PopupFilter.SCRIPT_MIDDLE.getBytes( ) );
	            		out.write( window.getBytes( ) );
	            		out.write( PopupFilter.SCRIPT_END.getBytes( ) );
	        	}
	    		out.write( data );
        		// The response body is complete here, so the real stream is closed.
        		out.close( );
      		}
 		else {
			OutputStream out = response.getOutputStream( );
        		byte[ ] data = wrapper.getData( );
	    		out.write( data );
        		out.close( );
		}

            }
        }
    }
}
