/*
 * Static helpers for caching text on disk: whole-file UTF-8 reads and writes, folder creation and
 * an MD5 hex string.
 */
package com.norromex.reader.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Small file helpers. Text is read and written as UTF-8.
 */
public class FileHelper {
	/**
	 * Returns null when the file is missing or cannot be read.
	 */
	public static String readFileAsString(String path) {
		try {
			// A missing file throws FileNotFoundException, which is an IOException, so it also
			// returns null.
			InputStream is = new FileInputStream(path);
			try {
				return readStreamAsString(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Replaces the file's content, creating its folder first. Returns false on failure.
	 */
	public static boolean writeFileAsString(String path, String content) {
		try {
			// The folder may not exist yet on the first save, for example articles/ for a channel
			// cache.
			createDirectory(new File(path).getParent());
			OutputStream os = new FileOutputStream(path);
			try {
				os.write(content.getBytes("UTF-8"));
			} finally {
				os.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		// True if the folder already exists or mkdirs created it, parent folders included.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Lower-case hex MD5 of the text's UTF-8 bytes, 32 characters.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0..255, so every byte prints as exactly two
				// digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static String readStreamAsString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		// Decoding once at the end keeps whole any multi-byte characters that straddle two buffer
		// reads.
		return out.toString("UTF-8");
	}
}
