package com.mileren.rackspace.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.io.FileUtils;

public class FilesUtils {

	/**
	 * The file path of a class-path resource; the class path must hold it as a file, not inside
	 * a jar.
	 */
	public static String getFileFromResource(String name) throws URISyntaxException {
		return new File(FilesUtils.class.getClassLoader().getResource(name).toURI()).getPath();
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		return FileUtils.readFileToByteArray(file);
	}
}
