/*
 * Fetches a URL over HTTP into the static data field, first replacing each space with "%20".
 * Callers read data afterwards, and it stays null after any failure or cancellation. Setting
 * cancelled stops the fetch before the connection opens, before reading or between bytes. The
 * stream and connection are closed in the finally block.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class UrlLoader {

	public static boolean cancelled = false;
	public static byte[] data = null;

	public static void loadUrl(String url) {
		data = null;
		url = encodeSpaces(url);
		DataInputStream dataInputStream = null;
		HttpConnection connection = null;
		try {
			// A cancel seen here or before reading returns with cancelled still set, so later
			// calls return at once until it is cleared.
			if (cancelled)
				return;
			connection = (HttpConnection) Connector.open(url);
			if ((connection != null)) {
				if (cancelled) {
					if (connection != null) {
						connection.close();
					}
					return;
				}
				dataInputStream = connection.openDataInputStream();
				int expectedLength = (int) connection.getLength();
				if ((dataInputStream != null)) {
					if (cancelled) {
						if (dataInputStream != null) {
							dataInputStream.close();
						}
						if (connection != null) {
							connection.close();
						}
						return;
					}
					data = readStream(dataInputStream, expectedLength);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads one byte at a time until the end of the stream. An IOException becomes a
	 * RuntimeException, which loadUrl catches, leaving data null. A cancel during the read returns
	 * null and clears the flag.
	 */
	private static byte[] readStream(DataInputStream in, int expectedLength) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int next = -1;
		for (;;) {
			try {
				if (in != null)
					next = in.read();
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
			if (next < 0)
				break;
			if (cancelled) {
				cancelled = false;
				try {
					data.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			data.write(next);
			if (expectedLength > 0) {
				data.size();
			}
		}
		return data.toByteArray();
	}

	/**
	 * Rescans from the start after each replacement, so "a b c" becomes "a%20b%20c".
	 */
	private static String encodeSpaces(String cadena) {
		int x;
		String encoded;
		while ((x = (cadena.indexOf(' '))) >= 0) {
			encoded = cadena.substring(0, x) + "%20";
			if (cadena.length() > x)
				encoded += cadena.substring(x + 1, cadena.length());
			cadena = encoded;
		}
		return cadena;
	}
}
