/*
 * Holds the video id and title that StreamExtractor reads from videoDetails.
 */
package media.player;

/**
 * The extracted video's id and title.
 */
public class ExtractionMeta {

	private final String videoId;
	private final String title;

	ExtractionMeta(String videoId, String title) {
		this.videoId = videoId;
		this.title = title;
	}
}
