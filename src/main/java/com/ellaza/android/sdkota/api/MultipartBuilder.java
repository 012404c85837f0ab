/*
 * Assembles a multipart body from FormPart entries. Each part is written as a boundary line, its
 * headers, a blank line, its content and a CRLF, and the body ends with a closing boundary line.
 * writeTo writes the real content. getContentLength runs the same writer without content to
 * measure the framing and adds the body lengths. Stream errors escape unchecked through
 * sneakyThrow.
 */
package com.ellaza.android.sdkota.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class MultipartBuilder {

	private static final ByteArrayBuffer colonBytes = encode(CharsetDefaults.DEFAULT_CHARSET, ": ");

	private static final ByteArrayBuffer crlfBytes = encode(CharsetDefaults.DEFAULT_CHARSET, "\r\n");

	private static final ByteArrayBuffer dashBytes = encode(CharsetDefaults.DEFAULT_CHARSET, "--");

	
	private final Charset charset;
	private final String boundary;
	private final List<FormPart> parts;
	private final MultipartMode mode;
	
	public MultipartBuilder(
			final String subType, 
			final Charset charset, 
			final String boundary,
			final MultipartMode mode) {
		super();
		if (boundary == null) {
			throw new IllegalArgumentException("Multipart boundary may not be null");
		}
		// A null charset falls back to CharsetDefaults.DEFAULT_CHARSET. That charset encodes the
		// boundary and the BROWSER_COMPATIBLE headers.
		this.charset = charset != null ? charset : CharsetDefaults.DEFAULT_CHARSET;
		this.boundary = boundary;
		this.parts = new ArrayList<FormPart>();
		this.mode = mode;
	}
	
	/**
	 * Copies only the encoded bytes between position and limit, because the backing array of the
	 * buffer from Charset.encode can be longer.
	 */
	private static ByteArrayBuffer encode(final Charset charset, final String string ) {
		final ByteBuffer encoded = charset.encode(CharBuffer.wrap(string));
		final ByteArrayBuffer bab = new ByteArrayBuffer(encoded.remaining());
		bab.append(encoded.array(), encoded.position(), encoded.remaining());
		return bab;
	}
	
	/**
	 * Returns -1 as soon as any body reports a negative length. With one part, boundary "abc",
	 * STRICT mode, header "X: y" and a 100-byte body, the framing is 7+6+2+2+9=26 bytes, so the
	 * result is 126 (one byte per ASCII char).
	 */
	public final long getContentLength() {
		long contentLen = 0;
		for (final FormPart part: this.parts) {
			final PartBody body = part.getBody();
			final long len = body.getContentLength();
			if (len >= 0) {
				contentLen += len;
			} else {
				return -1;
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			this.writeBody(this.mode, out, false);
			final byte[] extra = out.toByteArray();
			return contentLen + extra.length;
		} catch (final Exception ex) {
			// writeBuffer passes stream IOExceptions on unchecked; should never happen here
			if (ex instanceof IOException) {
				return -1;
			}
			throw ex;
		}
	}
	
	private static void writeBuffer(
			final ByteArrayBuffer buffer, final OutputStream out) {
		try {
			out.write(buffer.buffer(), 0, buffer.length());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static void writeString(final String string, final Charset charset, final OutputStream out) {
		final ByteArrayBuffer bab = encode(charset, string);
		writeBuffer(bab, out);
	}

	private static void writeString(final String string, final OutputStream out) {
		final ByteArrayBuffer bab = encode(CharsetDefaults.DEFAULT_CHARSET, string);
		writeBuffer(bab, out);
	}

	private static void writePart(final HeaderField header, final Charset charset, final OutputStream out) {
		writeString(header.getName(), charset, out);
		writeBuffer(colonBytes, out);
		writeString(header.getValue(), charset, out);
		writeBuffer(crlfBytes, out);
	}

	/**
	 * Returns the live list, so any change to it alters what is written and measured.
	 */
	public final List<FormPart> getParts() {
		return parts;
	}

	/**
	 * Null parts are ignored rather than stored.
	 */
	public final void addPart(final FormPart part) {
		if (part == null) {
			return;
		}
		this.parts.add(part);
	}
	
	private void writeBody(
			final MultipartMode mode, 
			final OutputStream out, 
			final boolean writeContent) {
		final ByteArrayBuffer boundary = encode(this.charset, this.boundary);
		for (final FormPart part: this.parts) {
			writeBuffer(dashBytes, out);
			writeBuffer(boundary, out);
			writeBuffer(crlfBytes, out);
			
			final Headers headers = part.getHeaders();
			// STRICT writes every header in the default charset. BROWSER_COMPATIBLE writes only
			// Content-Disposition, plus Content-Type when the body has a filename, both in this
			// builder's charset. Any other mode writes no headers.
			switch (mode) {
			case STRICT:
				for (final HeaderField h: headers) {
					writeString(h.getName(), out);
					writeBuffer(colonBytes, out);
					writeString(h.getValue(), out);
					writeBuffer(crlfBytes, out);
				}
				break;
			case BROWSER_COMPATIBLE:
				// Content-Disposition, plus Content-Type when the body has a filename
				writePart(headers.getHeader("Content-Disposition"), charset, out);
				final PartBody filebody = part.getBody();
				if(null != filebody.getFilename()){
					writePart(headers.getHeader("Content-Type"), charset, out);
				}
				break;
			default:
				break;
			}
			// This CRLF is the blank line that ends the headers. The one after the content ends
			// the part.
			writeBuffer(crlfBytes, out);
			if (writeContent) {
				final PartBody body = part.getBody();
				body.writeTo(out);
			}
			writeBuffer(crlfBytes, out);
		}
		// The closing delimiter "--boundary--\r\n" is written even when no parts were added.
		writeBuffer(dashBytes, out);
		writeBuffer(boundary, out);
		writeBuffer(dashBytes, out);
		writeBuffer(crlfBytes, out);
	}
	
	public final void writeTo(final OutputStream out){
		this.writeBody(this.mode, out, true);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
