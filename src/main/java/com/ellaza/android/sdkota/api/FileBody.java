/*
 * Supplies a file's bytes as the body of one multipart part. writeTo streams the file,
 * getContentLength reports the file's size, and the transfer encoding is always "binary".
 */
package com.ellaza.android.sdkota.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileBody extends AbstractPartBody {

	private File file;
	private String filename;
	private String charset;

	// 以文件输出流输出
	@Override
	public final void writeTo(OutputStream out) {
		try {
			if (out == null) {
				throw new IllegalArgumentException("Output stream may not be null");
			}
			// The input stream is closed in finally while the caller's output stream stays open
			// and is only flushed. The copy uses 4096-byte chunks until read returns -1.
			InputStream in = new FileInputStream(this.file);
			try {
				byte[] tmp = new byte[4096];
				int l;
				while ((l = in.read(tmp)) != -1) {
					out.write(tmp, 0, l);
				}
				out.flush();
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			// Checked exceptions such as IOException leave unwrapped even though writeTo declares
			// none.
			throw sneakyThrow(t);
		}

	}

	@Override
	public final String getFilename() {
		return this.filename;
	}

	@Override
	public final String getCharset() {
		return this.charset;
	}

	@Override
	public final long getContentLength() {
		// File.length() returns 0 for a missing file, so the length can disagree with what writeTo
		// later fails on.
		return this.file.length();
	}

	@Override
	public final String getTransferEncoding() {
		return "binary";
	}

	protected FileBody(File file) {
		super(null);
		this.file = file;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
