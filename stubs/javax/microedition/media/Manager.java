/*
 * Stand-in for the handset's media system (codecs and speaker), used under MicroEmulator in place
 * of its own Manager, which has no AMR player and needs an audio line these machines lack. It
 * plays nothing: createPlayer gives a SilentPlayer that keeps the clip, its type and its state.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int n;
		while ((n = stream.read(buffer)) > 0) {
			data.write(buffer, 0, n);
		}
		return new SilentPlayer(data.toByteArray(), type);
	}
}
