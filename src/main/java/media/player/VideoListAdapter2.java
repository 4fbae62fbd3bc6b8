/*
 * Backs the video list: each row shows a thumbnail and title, and its play, video and audio
 * buttons get listeners that carry the row's entry, position and progress bar. The extract
 * callbacks start the inner DownloadTask, which streams a URL to a file in the background and
 * updates the row's progress bar. On the main thread it then frees the row in downloadingIds and
 * shows either a toast or a notification that opens the file.
 */
package media.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class VideoListAdapter2 extends BaseAdapter
{
	/**
	 * Row that getView highlights; -1 matches no position.
	 */
	private int selectedPosition = -1;

	/**
	 * Positions of rows with a download in progress, stored as strings such as "3" for position 3;
	 * the extract callbacks add them and DownloadTask removes them when it finishes.
	 */
	ArrayList<String> downloadingIds = new ArrayList<String>();

	private LayoutInflater inflater;
	
	MainActivity activity;
	
	private ArrayList<VideoEntry> videos;
	

	public VideoListAdapter2(MainActivity context,ArrayList<VideoEntry> videos){
		inflater = LayoutInflater.from(context);
		activity = context;
		this.videos=videos;	
	}
	
	/**
	 * Reads the saved download count and calls AdHelper.setupInterstitial when that count leaves
	 * remainder 1 mod 3 (saved values 1, 4, 7 and so on). It then saves count + 1 and returns
	 * false in every case.
	 */
	final boolean incrementDownloadCounter(){
		
		SharedPreferences preferences = activity.getSharedPreferences("videodownload", Context.MODE_PRIVATE);
		
		int n = preferences.getInt("download", 0);
	
		if (n%3==1){
			
			AdHelper.setupInterstitial(activity,null);
		}
		// For example, a saved count of Integer.MAX_VALUE-101 becomes Integer.MAX_VALUE-100 and is
		// reset to 0, so the counter cannot overflow.
		if (++n>=Integer.MAX_VALUE-100){
			n=0;
		}	
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("download", n);
		editor.commit();
		return false;
	}


	public ArrayList<VideoEntry> getVideos(){
		return videos;
	}

	/**
	 * Posts a notification that opens the downloaded file. The type comes from the path's last
	 * three characters: "song.mp4" opens as video/mp4, and anything else, such as "song.mp3",
	 * opens as audio/mp3.
	 */
	public void showDownloadNotification(String filePath){

		int icon = android.R.drawable.ic_menu_upload;

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Once the file is downloaded, move ahead to open the file
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(filePath));
		
		// A path shorter than three characters makes substring throw; showResult catches that and
		// shows the message as a toast.
		if (filePath.substring(filePath.length()-3).equals("mp4")){
			intent.setDataAndType(Uri.parse("file://" + filePath), "video/mp4");
		}else{
			intent.setDataAndType(Uri.parse("file://" + filePath), "audio/mp3");
		}
		
		PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);
		
		Notification noti = new Notification.Builder(activity)
		.setContentTitle("Successful downloads !")
		.setContentText("Click to open media !").setSmallIcon(icon)
		.setContentIntent(pIntent)
		.setSound(notification).build();
		
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 means each new download notification replaces the previous one.
		notificationManager.notify(0, noti);

	}



	@Override
	public int getCount() {
		return getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused as it is; only a new view is inflated and tagged with an
		// empty holder, and every child is looked up again below.
		View view = convertView;
		if(view == null){
			final ViewHolder holder = new ViewHolder();
			view = inflater.inflate(R.layout.list_item, parent, false);
			view.setTag(holder);
		}
		TextView lblContent = view.findViewById(R.id.lblContent);
		TextView lblHeader = view.findViewById(R.id.lblHeader);
		
		TextView lblfileSize = view.findViewById(R.id.lblFileSize);

		final ProgressBar progress = view.findViewById(R.id.progresbar);
		ImageView imageView= view.findViewById(R.id.imgUrl);
		progress.setIndeterminate(false);
		if (selectedPosition==position){
			LinearLayout  ly  = view.findViewById(R.id.ly);
			ly.setBackgroundColor(Color.parseColor("#FFAA99AA"));
		}
		
		ImageButton btVideo = view.findViewById(R.id.btVideo);
		ImageButton btMusic = view.findViewById(R.id.btMusic);
		
		// Listeners are rebuilt on every bind, so a recycled view's buttons act on the entry,
		// position and progress bar of the row now shown.
		final VideoEntry entry = getVideos().get(position);
		
		if(entry.isNoVideo()){
			btVideo.setVisibility(View.GONE);
		}else{
			btVideo.setVisibility(View.VISIBLE);
		}
		
		if(entry.isNoAudio()){
			btMusic.setVisibility(View.GONE);
		}else{
			btMusic.setVisibility(View.VISIBLE);
		}
		
		final String thumbnailUrl = entry.getThumbnailUrl();
		final String title = entry.getTitle();
		
		if(thumbnailUrl!=null&&!thumbnailUrl.isEmpty()){
			try {
				Picasso.with(activity).load(thumbnailUrl).placeholder(R.drawable.progress_animation).error(R.drawable.progress_animation).resize(125, 125).centerCrop().tag(activity).into(imageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An empty header is set on purpose so a recycled view does not show the previous row's
		// title.
		if(title!=null&&!title.isEmpty()){
			lblHeader.setText(title);
		}else{
			lblHeader.setText("");
		}
		
		btVideo.setOnClickListener(new VideoButtonListener(this, entry, position, title, progress));
		
		btMusic.setOnClickListener(new AudioButtonListener(this, entry, position, title, progress));
		
		ImageButton play = view.findViewById(R.id.btPlay);
		play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.playVideo(entry.getVideoId(),title);
				
			}
		});
		
		return view;
	}

	public static class ViewHolder{

	}	

	/**
	 * Raw AsyncTask where params[0] is the stream URL and params[1] is the file name; the result
	 * is always null, and failure is reported through errorMessage.
	 */
	class DownloadTask extends AsyncTask{

		private ArrayList<String> downloadingIds;
		private String folderName;
		private ProgressBar progress;
		private int position;
		private String filePath;
		private String errorMessage;

		public DownloadTask(ProgressBar progress,int position,ArrayList<String> downloadingIds,String folderName)
		{
			this.folderName = folderName;
			this.position=position;
			this.downloadingIds=downloadingIds;
			this.progress=progress;
		}
		/**
		 * Opens the URL and writes it under folderName, in external storage when it is mounted and
		 * otherwise in the app's internal files, setting filePath; any exception is stored in
		 * errorMessage instead of being thrown.
		 */
		protected String downloadFile(String... aurl) {

			try {
				URL url = new URL(aurl[0]);

				URLConnection connection = url.openConnection();
				connection.connect();

				int lengthOfFile = connection.getContentLength();

				InputStream is = new BufferedInputStream(url.openStream());


				OutputStream os =null;

				boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

				if (isSDPresent) {
					File file=new File(Environment.getExternalStorageDirectory()+File.separator+folderName);
					if(!file.exists()){
						file.mkdir();
					}
					// folderName ends in "/", so the file name is appended directly, e.g.
					// "MYTPlayerMusic/" + "Song.mp3".
					filePath=Environment.getExternalStorageDirectory()+File.separator+folderName+aurl[1];
					checkInsideFolder(file, filePath);
					os = new FileOutputStream(filePath);
				} else {
					File file=new File(activity.getFilesDir()+File.separator+folderName);
					if(!file.exists()){
						file.mkdir();
					}
					filePath=activity.getFilesDir()+File.separator+folderName+aurl[1];
					checkInsideFolder(file, filePath);
					os = new FileOutputStream(filePath);
				}   

				byte data[] = new byte[1024];



				long total = 0;
				int count;
				// Progress is a percentage of the reported length, so 512000 of 1024000 bytes
				// gives 50.
				while ((count = is.read(data)) != -1) {
					total += count;
					progress.setProgress((int) (total * 100 / lengthOfFile));
					os.write(data, 0, count);
				}

				os.flush();
				os.close();

				is.close();

			} catch (Exception e) {
				errorMessage=e.getMessage();
			}
			return null;

		}
		/**
		 * Comparing canonical paths resolves ".." segments, so a title containing "../" is
		 * rejected before any file is opened. The separator added to the folder path stops a
		 * sibling such as "MusicX" from passing a prefix check for "Music".
		 */
		private void checkInsideFolder(File dir, String path) throws IOException {
			String dirPath = dir.getCanonicalPath() + File.separator;
			if (!new File(path).getCanonicalPath().startsWith(dirPath)) {
				throw new IOException("Invalid file name");
			}
		}
		/**
		 * Runs on the main thread after the download: it frees the row in downloadingIds, then
		 * shows errorMessage as a toast or, on success, the notification that opens the file.
		 */
		protected void showResult(String p)
		{
			super.onPostExecute(p);
			downloadingIds.remove(""+position);

			if(errorMessage != null){
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}else{
				try{
					showDownloadNotification(filePath);
				}catch (Exception e) {
					Toast.makeText(activity,e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
		@Override
		protected Object doInBackground(Object[] params) {
			// execute was given a String[] as its varargs array, so params is that same array and
			// the cast succeeds.
			return downloadFile((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String)result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
