/*
 * Reads a whole stream as UTF-8 text and always closes the stream. Lines are joined without their
 * line breaks, so lines "a" and "b" become "ab"; on a read error the trace is printed and the text
 * read so far is returned.
 */
package com.evdarix.lib.mlkc.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class StreamUtils {
	public static String readStreamToString(InputStream stream) throws UnsupportedEncodingException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		StringBuilder sb = new StringBuilder();

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return sb.toString();
	}
}
