/*
 * Downloads a URL and decodes it into a bitmap, returning null when opening or reading fails.
 */
package com.solrilor.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SolriLorMethods {

	/**
	 * 下载图片，失败时返回null
	 */
	public static Bitmap returnBitMap(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				// The finally block closes the stream whether or not decoding succeeds.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
