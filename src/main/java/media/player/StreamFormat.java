/*
 * Pairs a stream's itag with its mime type; equals and hashCode use both, and a null mime type
 * equals only null.
 */
package media.player;

/**
 * What a StreamFile holds besides its URL: the stream's itag and mime type.
 */
public class StreamFormat {

	private final int itag;
	private final String mimeType;

	StreamFormat(int itag, String mimeType) {
		this.itag = itag;
		this.mimeType = mimeType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StreamFormat format = (StreamFormat) o;
		return itag == format.itag && (mimeType != null ? mimeType.equals(format.mimeType) : format.mimeType == null);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, e.g. itag 18 with a null mime type hashes to 31 * 18 = 558.
		return 31 * itag + (mimeType != null ? mimeType.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "Format{itag=" + itag + ", mimeType='" + mimeType + "'}";
	}
}
