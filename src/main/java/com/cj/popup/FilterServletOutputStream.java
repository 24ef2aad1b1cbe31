/*
 * Sends every byte written through the servlet output API straight on to a wrapped output stream,
 * adding no buffering or change of its own.
 */
package com.cj.popup;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class FilterServletOutputStream extends ServletOutputStream
{ 
	private DataOutputStream stream;
	
	public FilterServletOutputStream (OutputStream stream)
	{ 
    	// Each write overload forwards to this data stream, which passes bytes unchanged to the
    	// given stream.
    	this.stream = new DataOutputStream (stream);
	}
	
	public void write (int b) throws IOException
	{ 
    	stream.write (b);
	}
	
	public void write (byte [] b) throws IOException
	{ 
		stream.write (b);
	}
	
	public void write (byte [] b, int off, int len) throws IOException
	{ 
		stream.write (b, off, len);
	}
}
