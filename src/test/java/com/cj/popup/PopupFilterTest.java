/*
 * Drives PopupFilter with mocked request, response and config. The filter helper points the mocked
 * response's stream at sent and runs doFilter with a lambda chain that writes one page. It then
 * decodes what reached the client. The tests check the script placed in front of HTML,
 * byte-for-byte pass-through for other types, the writer path, bypass when parameters are missing,
 * and that setFilterConfig keeps only its first config.
 */
package com.cj.popup;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class PopupFilterTest
{
	/**
	 * This is the script expected from started's parameters p.html and width=300, so changing
	 * those means changing this string.
	 */
	private static final String SCRIPT = "\n<script language=\"JavaScript\">\nwindow.open('p.html','PopupFilter','width=300');\n</script>\n";
	private ServletRequest request = mock( ServletRequest.class );
	private HttpServletResponse response = mock( HttpServletResponse.class );
	private ByteArrayOutputStream sent = new ByteArrayOutputStream( );

	private static FilterConfig config( String url, String window )
	{
		FilterConfig config = mock( FilterConfig.class );
		when( config.getInitParameter( "url" ) ).thenReturn( url );
		when( config.getInitParameter( "window" ) ).thenReturn( window );
		return config;
	}

	private static PopupFilter started( ) throws Exception
	{
		PopupFilter filter = new PopupFilter( );
		filter.init( config( "p.html", "width=300" ) );
		return filter;
	}

	/** Filters a page that the chain writes with the given type, through the stream or the writer. */
	private String filter( PopupFilter filter, String type, String page, boolean writer ) throws Exception
	{
		sent.reset( );
		// Only bytes the filter writes to the real response's stream land in sent.
		when( response.getOutputStream( ) ).thenReturn( new FilterServletOutputStream( sent ) );
		// The wrapper's writer takes this encoding, so é is encoded as UTF-8 and decodes back the
		// same way.
		when( response.getCharacterEncoding( ) ).thenReturn( "UTF-8" );
		filter.doFilter( request, response, ( req, res ) -> {
			if ( type != null )
				res.setContentType( type );
			if ( writer )
				res.getWriter( ).print( page );
			else
				res.getOutputStream( ).write( page.getBytes( "UTF-8" ) );
		} );
		return sent.toString( "UTF-8" );
	}

	@Test
	public void htmlPageGetsTheScriptInFrontAndItsLength( ) throws Exception
	{
		assertEquals( SCRIPT + "<p>hi</p>", filter( started( ), "text/html", "<p>hi</p>", false ) );
		// The length set must be every byte sent, script included, not just the 9 bytes of the
		// page.
		verify( response ).setContentLength( sent.size( ) );
	}

	@Test
	public void otherResponsesPassByteForByte( ) throws Exception
	{
		assertEquals( "a,b", filter( started( ), "text/plain", "a,b", false ) );
		// The type the chain sets on the wrapper is forwarded to the real response.
		verify( response, atLeastOnce( ) ).setContentType( "text/plain" );
		// With a null type the chain sets no type at all, and the body must still pass unchanged.
		assertEquals( "x", filter( started( ), null, "x", false ) );
		verify( response, never( ) ).setContentLength( anyInt( ) );
	}

	@Test
	public void pageWrittenThroughTheWriterIsKept( ) throws Exception
	{
		// The two-byte é shows that writer output is flushed and encoded before the script is
		// added.
		assertEquals( SCRIPT + "<p>é</p>", filter( started( ), "text/html", "<p>é</p>", true ) );
	}

	@Test
	public void withoutParameterOrConfigTheChainGetsTheOriginalResponse( ) throws Exception
	{
		// The third filter is never initialised.
		PopupFilter[ ] filters = { new PopupFilter( ), new PopupFilter( ), new PopupFilter( ) };
		filters[ 0 ].init( config( "p.html", null ) );
		filters[ 1 ].init( config( null, "width=300" ) );
		for ( PopupFilter filter : filters ) {
			FilterChain chain = mock( FilterChain.class );
			filter.doFilter( request, response, chain );
			verify( chain ).doFilter( request, response );
		}
		// Proves that the real response was never touched, so no type, stream or length was set.
		verifyNoInteractions( response );
	}

	@Test
	public void setFilterConfigWorksOnceOnAFilterOfItsOwn( ) throws Exception
	{
		// Another configured filter exists first, so passing here shows that configuration is not
		// shared between instances.
		started( );
		PopupFilter filter = new PopupFilter( );
		filter.setFilterConfig( config( "p.html", "width=300" ) );
		// This second call must be ignored, and the output still uses p.html and width=300.
		filter.setFilterConfig( config( "q.html", "height=9" ) );
		assertEquals( SCRIPT + "<p>hi</p>", filter( filter, "text/html", "<p>hi</p>", false ) );
	}
}
