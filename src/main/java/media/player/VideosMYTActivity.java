/*
 * Shows the files of a local video folder in a grid and lets the user open one in another app or
 * share it. onCreate sets the layout, then loadVideoGrid chooses the folder (external storage when
 * mounted, the app's files directory otherwise), scans it and builds a VideoListAdapter. Taps and
 * long presses reach openVideo and shareVideos through the adapter's ItemListener, while the
 * grid's own listeners do nothing. Both intents choose a MIME type from the last three characters
 * of the path, and each opening is counted for an interstitial.
 */
package media.player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class VideosMYTActivity extends android.support.v7.app.AppCompatActivity{


    private String videoDirPath;
    private ArrayList<String> videoFilePaths;

    private void loadVideoGrid() {

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File myDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "MYTPlayerVideo");
            if (!myDirectory.exists()) {
                myDirectory.mkdir();
            }
            videoDirPath = Environment.getExternalStorageDirectory() + File.separator + "MYTPlayerVideo";
        } else {
            File myDirectory = new File(getApplication().getFilesDir() + File.separator + "MYTPlayerVideo/");
            if (!myDirectory.exists()) {
                myDirectory.mkdir();
            }
            videoDirPath = getApplication().getFilesDir() + File.separator + "MYTPlayerVideo/";
        }

        Picasso.with(getApplicationContext()).setIndicatorsEnabled(true);

        GridView gridView = findViewById(R.id.grid_view);
        // scanVideoFiles runs twice, so the adapter gets two separate lists with the same contents
        // and videoFilePaths is rebuilt both times.
        final VideoListAdapter adapter = new VideoListAdapter(this, scanVideoFiles(videoDirPath), scanVideoFiles(videoDirPath));
        adapter.notifyDataSetChanged();
        gridView.setAdapter(adapter);

        Toast.makeText(VideosMYTActivity.this, "Long Press to Share Videos", Toast.LENGTH_LONG).show();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

            }
        });
        // Returning true consumes the grid's long press; sharing is handled by the adapter
        // listener below.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                return true;
            }
        });


        adapter.setListener(new ItemListener() {
            @Override
            public void onItemClick(String item) {
                openVideo(Uri.parse(item).getPath());
            }

            @Override
            public void onItemLongClick(String item) {
                ArrayList<Uri> images = new ArrayList<>();
                String[] paths = new String[]{
                        item
                };
                for (String path : paths) {
                    File fileIn = new File(Uri.parse(path).getPath());
                    Uri u = Uri.fromFile(fileIn);
                    images.add(u);
                }
                shareVideos(images);
            }
        });
    }

    /**
     * Shares the "videoDownload" preferences file with MainActivity but uses its own
     * "downloadopened" key, and sets up an interstitial when the stored value modulo 3 is 1 (the
     * 2nd, 5th and 8th opening). The value wraps below Integer.MAX_VALUE; the result is always
     * false.
     */
    private boolean updateOpenCount(){
        SharedPreferences preferences = getSharedPreferences("videoDownload",MODE_PRIVATE);
        int reqcnt=preferences.getInt("downloadopened", 0);
        if (reqcnt % 3 == 1){
            AdHelper.setupInterstitial(VideosMYTActivity.this,null);
        }
        reqcnt++;
        if(reqcnt>=Integer.MAX_VALUE-100){
            reqcnt=0;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("downloadopened", reqcnt);
        editor.commit();
        return false;
    }
    public ArrayList<String> scanVideoFiles(String path) {


        ArrayList<String> fileUris = new ArrayList<>();
        videoFilePaths = new ArrayList<>();
        File directory = new File(path);
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                fileUris.add("file://" + files[i].getAbsolutePath());
                videoFilePaths.add(files[i].getAbsolutePath());
            }
        }
        return fileUris;
    }
    public boolean shareVideos(ArrayList<Uri> imageUris) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        String checkExtension;
        checkExtension = imageUris.get(0).getPath().substring(imageUris.get(0).getPath().length() -3);
        if (checkExtension.equals("mp4")) {
            shareIntent.setDataAndType(Uri.fromFile(new File(imageUris.get(0).getPath())), "video/mp4");
        }else{
            shareIntent.setDataAndType(Uri.fromFile(new File(imageUris.get(0).getPath())), "image/*");

        }
        startActivity(Intent.createChooser(shareIntent, "Paylaşacağınız Uygulamalar"));
        return true;
    }
    /**
     * Uses the same three-character check as shareVideos and sends a file Uri, which relies on the
     * StrictMode call in MainActivity.onCreate on newer Android versions.
     */
    public void openVideo(String path) {
        String checkExtension;
        Intent openIntent = new Intent();
        openIntent.setAction(Intent.ACTION_VIEW);
        checkExtension = path.substring(path.length() -3);

        if (checkExtension.equals("mp4")) {
            openIntent.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
        }
        else {
            openIntent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        }
        startActivity(openIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadVideoGrid looks up the grid view.
        setContentView(R.layout.activity_myt_videos);
        loadVideoGrid();
        View rootView = getWindow().getDecorView().getRootView();

        AdHelper.loadBanner(this, rootView);
        updateOpenCount();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
