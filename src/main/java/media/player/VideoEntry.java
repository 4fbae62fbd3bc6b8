/*
 * Holds one list row's thumbnail URL, title and video id, plus two flags that the adapter reads to
 * hide the row's video or audio button.
 */
package media.player;

public class VideoEntry
{

	private String thumbnailUrl;
	private String title;
	private String videoId;
	private boolean noVideo;
	private boolean noAudio;

	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getVideoId() {
		return videoId;
	}
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	public boolean isNoVideo() {
		return noVideo;
	}
	public boolean isNoAudio() {
		return noAudio;
	}
	
	
}
