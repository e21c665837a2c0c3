/*
 * Wraps a multipart HTTP entity so that, while it is written out, each write reports the running
 * byte total to a listener. writeTo puts a counting stream around the target stream. The counter
 * passes each write on before adding its length, so the reported totals cover only writes that
 * returned without an exception. The listener must not be null, because it is called on every
 * write.
 */
package ru.prinoto.stickman.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity that reports the number of bytes written.
 */
public class CountingMultipartEntity extends MultipartEntity {
	
	static public interface ProgressListener {
		
		void transferred(long num);
		
	}

	private final ProgressListener listener;

	public CountingMultipartEntity(final ProgressListener listener) {

		super();
		this.listener = listener;
	}

	public CountingMultipartEntity(final HttpMultipartMode mode, final ProgressListener listener) {

		super(mode);
		this.listener = listener;
	}

	public CountingMultipartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset,
			final ProgressListener listener) {

		super(mode, boundary, charset);
		this.listener = listener;
	}
	

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {

		// A new counter is created on every call, so each writeTo reports from zero again, for
		// example on a repeated upload.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}
	
	static public class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {

			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {

			// Overridden so the whole array goes to the underlying stream in one call;
			// FilterOutputStream's default would split it into single-byte writes. Example: writes
			// of 4096 and then 100 bytes report 4096 and then 4196.
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(final int b) throws IOException {

			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}

	}
}
