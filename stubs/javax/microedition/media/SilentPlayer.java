/*
 * Stand-in for a handset media player (see Manager): silent, it keeps the clip, its content type,
 * loop count, volume and state, works an AMR-NB clip's length out of its frames, and prints a line
 * when it starts and stops.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

public final class SilentPlayer implements Player, VolumeControl {
	// Bytes per AMR-NB frame, header included, by frame type (0-7 speech modes, 8 SID, 15 NO_DATA).
	private static final int[] AMR_FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

	private final byte[] data;
	private final String contentType;
	private int state = UNREALIZED;
	public int loopCount = 1;
	private int level = 100;
	private boolean muted = false;

	SilentPlayer(byte[] data, String contentType) {
		this.data = data;
		this.contentType = contentType;
	}

	public void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		prefetch();
		if (state == PREFETCHED) {
			state = STARTED;
			System.out.println("media stand-in: start " + contentType + ", " + describeLength() + ", loops " + loopCount + ", volume " + level);
		}
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
			System.out.println("media stand-in: stop " + contentType);
		}
	}

	public void deallocate() {
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public int getState() {
		return state;
	}

	/** Microseconds: 20 ms a frame after the "#!AMR\n" header; unknown for other formats. */
	public long getDuration() {
		String magic = "#!AMR\n";
		if (data.length < magic.length() || !new String(data, 0, magic.length()).equals(magic)) {
			return TIME_UNKNOWN;
		}
		long frames = 0;
		for (int i = magic.length(); i < data.length; i += AMR_FRAME_SIZES[(data[i] >> 3) & 0x0F]) {
			frames++;
		}
		return frames * 20000L;
	}

	private String describeLength() {
		long duration = getDuration();
		return duration == TIME_UNKNOWN ? "length unknown" : (duration / 1000) + " ms";
	}

	public String getContentType() {
		return contentType;
	}

	public void setLoopCount(int count) {
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return type.endsWith("VolumeControl") ? this : null;
	}

	public int setLevel(int newLevel) {
		level = Math.max(0, Math.min(100, newLevel));
		return level;
	}

	public int getLevel() {
		return level;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}
}
