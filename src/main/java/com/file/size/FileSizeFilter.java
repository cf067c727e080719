package com.file.size;

import java.io.File;

/**
 * 过滤出大于指定大小的文件
 */
public class FileSizeFilter implements FileCondition {

	private long minSize;

	public FileSizeFilter(long minSize) {
		this.minSize = minSize;
	}

	@Override
	public boolean accept(File f) {
		// The size must be strictly greater than minSize, so a file of exactly minSize bytes is
		// rejected. A null file is also rejected.
		return f != null && f.length() > minSize;
	}

}
