/*
 * Reports upload progress for a multipart body: writeTo wraps the target stream in a counter that
 * calls the listener with the running byte total after each write. The total starts at zero on
 * every writeTo call, so writing the body again restarts the count.
 */
package com.example.xingtai110.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * @ClassName: CustomMultipartEntity
 * @Description: 可以报告上传进度的MultipartEntity
 */
public class CustomMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public static interface ProgressListener {
		// num为已写出的字节总数
		void transferred(long num);
	}

	// 统计写出的字节数
	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred = 0;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			// Passes the cumulative count; chunks of 4096 and then 100 bytes report 4096 and then
			// 4196.
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
