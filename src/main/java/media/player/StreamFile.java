/*
 * Value object that pairs a StreamFormat with a stream URL, as read from the SparseArray the
 * extract callbacks receive; equality and hashing use both fields, and either field may be null.
 */
package media.player;

public class StreamFile{

	private StreamFormat format;
	private String url = "";
	
	StreamFile(StreamFormat format, String url){
		this.format = format;
		this.url = url;
	}

	public String getUrl(){
		return url;
	}

	@Override
	public boolean equals(Object o){
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		StreamFile streamFile = (StreamFile)o;

		if(format != null ? !format.equals(streamFile.format) : streamFile.format != null) return false;
		if(url != null ? !url.equals(streamFile.url) : streamFile.url != null) return false;

		return true;
	}

	@Override
	public int hashCode(){
		// A null field contributes 0, which matches equals treating two nulls as equal.
		int result = format != null ? format.hashCode() : 0;
		result = 31 * result + (url != null ? url.hashCode() : 0);
		return result;
	}

	@Override
	public String toString(){
		return "YtFile{" +
				"format=" + format +
				", url='" + url + '\'' +
				'}';
	}
}
