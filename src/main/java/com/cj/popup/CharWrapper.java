/*
 * Buffers the whole response body in memory. The stream and the writer both feed one byte buffer,
 * and nothing reaches the real response from here. getData flushes the writer and then copies the
 * bytes, so it should be called after the chain has finished writing. The content type is kept
 * locally so that it can be read back.
 */
package com.cj.popup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps all that the rest of the chain writes, through the stream or the writer, so the filter can
 * put the script in front of the page before it is sent.
 */
public class CharWrapper extends HttpServletResponseWrapper
{
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream( );
	private PrintWriter writer;
	private String type;

	public CharWrapper( HttpServletResponse response )
	{
		super( response );
	}

	public ServletOutputStream getOutputStream( )
	{
		// Every call returns a new stream over the same buffer, so repeated calls add to one body.
		return new FilterServletOutputStream( buffer );
	}

	public PrintWriter getWriter( ) throws IOException
	{
		if ( writer == null )
			writer = new PrintWriter( new OutputStreamWriter( buffer, getCharacterEncoding( ) ) );
		return writer;
	}

	public void setContentType( String type )
	{
		this.type = type;
		super.setContentType( type );
	}

	public String getContentType( )
	{
		// This is null when the chain never set a type, because only types set through this
		// wrapper are recorded.
		return type;
	}

	public byte[ ] getData( )
	{
		// Without this flush, text printed through the writer could still sit in the writer and be
		// missing from the copy.
		if ( writer != null )
			writer.flush( );
		return buffer.toByteArray( );
	}
}
