/*
 * Renders a chosen video onto a 1080x1080 square with ffmpeg, over either a blurred copy of itself
 * or a solid named color, then can add a music track and rotate the result before opening
 * VideoPlay on it. The work runs as chained AsyncTasks: MyAsyncTask renders through compressImage
 * and compress, MyAsyncTask1 adds the audio with compress1 when music is requested, and
 * rotationcheck runs rotate when rotation is nonzero. Each stage is started from the previous
 * stage's onPostExecute on the main thread. Settings come from Intent extras read in onCreate and
 * are kept in fields, together with the File fields that compressImage assigns and every later
 * stage reads, so compressImage must run before any other stage. One shared ProgressDialog is
 * relabeled for each stage, and mergeAudio separately wraps raw H.264 and AAC files into an MP4
 * with mp4parser.
 */
package com.zenrelin.Video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class Savingclass extends Activity {

	LoadJNI vk;
	LoadJNI vk1,vk3;
	/**
	 * newDir is the Video_Blur folder; ftemp is the intermediate render used when music is added,
	 * file is the render or muxed result, and filenew receives the rotated copy. All four stay
	 * null until compressImage runs on the background thread.
	 */
	File newDir,file,ftemp,filenew;
	ProgressDialog progressBar;
	String videoname;
	String pathvideo,pathvideo2;
	/**
	 * colorcheck selects the background color in colorback, from 0 through 10; rotation is in
	 * degrees, and only 90, 180 and 270 produce a rotate command.
	 */
	int colorcheck,rotation;
	Handler handler;
	int width,height;
	/**
	 * fillcheck stretches the foreground to the full 1080x1080 frame instead of a centered
	 * 540x1080 strip; blurboolean chooses blurcheck over colorback; check comes from the music
	 * extra and routes the render through ftemp and compress1.
	 */
	boolean fillcheck = false,blurboolean,check;
	/**
	 * Only 1, 8, 16 and 25 match a branch in blurcheck.
	 */
	int blurvalue;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		RelativeLayout relative = new RelativeLayout(this);
		int color2 = this.getResources().getColor(R.color.white);
		relative.setBackgroundColor(color2);
		setContentView(relative);
		// Created here but first shown by MyAsyncTask.onPreExecute; later stages reuse this one
		// dialog and only change its message.
		progressBar = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		handler = new Handler();
		width = FirstPage.width;
		height = FirstPage.height;
		Intent i = getIntent();
		check = i.getBooleanExtra("music", false);
		pathvideo = i.getStringExtra("pathvideo");
		pathvideo2 = i.getStringExtra("audiopath");
		// The defaults each select an existing case: blur 16 and color 0 (white) both have a
		// branch, and rotation 0 skips rotationcheck.
		blurvalue = i.getIntExtra("blurvalue", 16);
		blurboolean = i.getBooleanExtra("blurboolean", true);
		colorcheck = i.getIntExtra("colorcheck", 0);
		rotation = i.getIntExtra("rotation", 0);

		fillcheck = i.getBooleanExtra("fullscreen", false);
		vk = new LoadJNI();
		vk1 = new LoadJNI();
		vk3 = new LoadJNI();

		// Without a source path no task starts, so the activity stays on the blank white layout.
		if (pathvideo == null)
		{
			Toast.makeText(this.getApplicationContext(), "Cannot get the path of video!", Toast.LENGTH_SHORT).show();

		}else
		{
			// The string argument is not read by doInBackground.
			new MyAsyncTask().execute("abc");
		}
	}

	/**
	 * Chooses both the target and the renderer: blurcheck when blurboolean is set, otherwise
	 * colorback. It runs on MyAsyncTask's background thread, and ftemp and file must already be
	 * assigned by compressImage.
	 */
	public void compress()
	{
		try
		{
			// This app-private folder is only ffmpeg's working folder; the output goes to the path
			// placed inside the command.
			String workFolder = getApplicationContext().getFilesDir().getAbsolutePath();

			// With music, render to the temp file first so the audio can be added afterwards
			if (check == true)
			{
				// temp.mp4 may be left by an earlier run, and ffmpeg does not overwrite it
				ftemp.delete();
				if (blurboolean)
				{
					blurcheck(workFolder,ftemp.toString());

				}else
				{
					colorback(workFolder,ftemp.toString());
				}

			}else
			{
				if (blurboolean)
				{
					blurcheck(workFolder,file.toString());

				}else
				{
					colorback(workFolder,file.toString());
				}

			}

		}
		catch (Throwable e)
		{
			// Errors are only logged; MyAsyncTask.onPostExecute detects a failure by the output
			// file being absent.
			e.printStackTrace();
		}

	}

	/**
	 * Muxes the music at pathvideo2 onto the rendered ftemp and writes file. The video stream is
	 * copied without re-encoding, and the audio is encoded to AAC. It runs in MyAsyncTask1's
	 * background thread, after MyAsyncTask has confirmed that ftemp exists.
	 */
	public void compress1(){

		// The player is created only to read the audio's duration and is released right after.
		MediaPlayer mp = MediaPlayer.create(Savingclass.this, Uri.parse(pathvideo2));
		// create returns null when the audio cannot be opened; then no file is written.
		if (mp == null)
		{
			return;
		}
		// Both durations are in milliseconds. For example, a 30000 ms video with 45000 ms of audio
		// takes the second branch and ends at 30 s.
		int audiodur = mp.getDuration();
		mp.release();
		try
		{
			// If the retriever gives no duration, parseLong throws; the catch below logs it and
			// file is not written.
			int videodur = lengthofvideo(ftemp.toString());
			String workFolder = getApplicationContext().getFilesDir().getAbsolutePath();
			// Here no trim is needed: the output lasts as long as the video, and the audio simply
			// stops early.
			if (videodur>= audiodur)
			{
				// -strict experimental allows ffmpeg's built-in aac encoder; file carries a fresh
				// timestamped name, so there is nothing to overwrite.
				String[] complexCommand = { "ffmpeg", "-i", ftemp.toString(), "-i",pathvideo2 , "-c:v" ,"copy" , "-c:a" ,"aac" ,"-strict" ,"experimental" , file.toString() };
				vk1.run(complexCommand, workFolder, getApplicationContext());

			}else
			{
				// Audio is longer than the video: cut it at the video's end
				String[] complexCommand = { "ffmpeg", "-i", ftemp.toString(), "-i",pathvideo2 , "-c:v" ,"copy" , "-c:a" ,"aac" ,"-strict" ,"experimental" ,"-shortest" , file.toString() };
				vk1.run(complexCommand, workFolder, getApplicationContext());

			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Reads the container's duration metadata as a millisecond string; for example "12345" becomes
	 * 12345. The cast to int holds durations up to about 24.8 days (2147483647 ms).
	 */
	public int lengthofvideo(String path1) throws IOException
	{
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		mediaMetadataRetriever.setDataSource(path1);
		String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// Released before parsing, so the retriever is freed even when the duration string is null
		// and parseLong throws.
		mediaMetadataRetriever.release();
		long timeInmillisec = Long.parseLong( durationStr );
		return (int) timeInmillisec;
	}

	/**
	 * Wraps a raw H.264 elementary stream and a raw AAC file, both at fixed names in the external
	 * storage root, into output.mp4 there using mp4parser. Nothing is re-encoded; the tracks are
	 * only put into the MP4 container.
	 */
	private void mergeAudio()
	{

		try
		{
			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
			H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(root+"/video.h264"));
			AACTrackImpl aacTrack = new AACTrackImpl(new FileDataSourceImpl(root+"/aac_sample.aac"));
			Movie movie = new Movie();
			movie.addTrack(h264Track);
			movie.addTrack(aacTrack);
			Container mp4file = new DefaultMp4Builder().build(movie);
			FileChannel fc = new FileOutputStream(new File( root+"/output.mp4")).getChannel();
			mp4file.writeContainer(fc);
			fc.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets up the output folder and the three File paths, then renders through compress. Both
	 * branches build the same names and differ only in creating the folder first; mkdir creates
	 * just the last level, under the external storage root.
	 */
	public void compressImage(){

		String root = Environment.getExternalStorageDirectory().toString();
		try
		{
			newDir = new File(root + "/Video_Blur");
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}

		if (!newDir.exists()){

			newDir.mkdir();

			// temp.mp4 is a fixed name, so every run reuses one intermediate file in the folder.
			String temp = "temp.mp4";
			ftemp = new File(newDir,temp);

			// The two names use separate currentTimeMillis calls and differ in case, "video"
			// against "Video". file is the output that is played, and filenew is only the target
			// of rotate.
			videoname = "video" + System.currentTimeMillis()+ ".mp4";
			String ft = "Video" + System.currentTimeMillis()+ ".mp4";

			file = new File(newDir, videoname);
			filenew = new File(newDir, ft);
			compress();

		}else
		{
			String temp = "temp.mp4";
			ftemp = new File(newDir,temp);

			videoname =  "video" + System.currentTimeMillis()+ ".mp4";
			String ft = "Video" + System.currentTimeMillis()+ ".mp4";

			file = new File(newDir, videoname);
			filenew = new File(newDir, ft);
			compress();
		}
	}

	/**
	 * Renders pathvideo onto a solid 1080x1080 square whose color is set by colorcheck: 0 white, 1
	 * lightblue, 2 tan, 3 teal, 4 thistle, 5 tomato, 6 turquoise, 7 violet, 8 whitesmoke, 9
	 * yellow, 10 yellowgreen. Any other value runs no command, so path is never written.
	 */
	private void colorback(String workFolder, String path) {

		try
		{
			if (colorcheck == 0) {

				if (!fillcheck) {
					// The color source never ends, so overlay=shortest=1 stops the output at the
					// video's last frame, and setpts=PTS-STARTPTS restarts the video's timestamps
					// at zero to line up with it. The video is scaled to 540x1080 and centered at
					// x=(1080-540)/2=270.
					String[] complexCommand = {"ffmpeg", "-i", pathvideo,
							"-filter_complex", "color=c=white:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=540x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=270:y=0",
							"-c:v", "libx264", "-preset", "ultrafast", "-crf", "20","-c:a", "copy",path};

					// libx264 at the ultrafast preset with CRF 20 favors speed over file size.
					// Since no -map limits the streams, -c:a copy passes the input's audio through
					// unchanged.
					vk.run(complexCommand, workFolder, getApplicationContext());
				}else{

					// With fillcheck the video is stretched to 1080x1080 at 0,0 and hides the
					// color square completely.
					String[] complexCommand = {"ffmpeg", "-i", pathvideo,
							"-filter_complex", "color=c=white:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=1080x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=0:y=0",
							"-c:v", "libx264", "-preset", "ultrafast", "-crf", "20","-c:a", "copy",path};

					vk.run(complexCommand, workFolder, getApplicationContext());

				}

			}else if (colorcheck == 1){

				// Every later branch repeats branch 0's two commands and changes only the color
				// name.
				if (!fillcheck){

					String[] complexCommand = {"ffmpeg", "-i", pathvideo,
							"-filter_complex","color=c=lightblue:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=540x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=270:y=0",
							"-c:v", "libx264", "-preset", "ultrafast", "-crf", "20","-c:a", "copy",path};

					vk.run(complexCommand, workFolder, getApplicationContext());

				}else {

					String[] complexCommand = {"ffmpeg", "-i", pathvideo,
							"-filter_complex","color=c=lightblue:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=1080x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=0:y=0",
							"-c:v", "libx264", "-preset", "ultrafast", "-crf", "20","-c:a", "copy",path};

					vk.run(complexCommand, workFolder, getApplicationContext());

				}

			}else if (colorcheck == 2){

				if (!fillcheck)
				{
					String[] complexCommand = {
							"ffmpeg",
							"-i",
							pathvideo,
							"-filter_complex",
							"color=c=tan:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
									+ "scale=540x1080 [upperleft]; [base][upperleft] "
									+ "overlay=shortest=1:x=270:y=0", 
									"-c:v",
									"libx264",
									"-preset",
									"ultrafast",
									"-crf",
									"20",
									"-c:a",
									"copy",
									path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}else
				{

					String[] complexCommand = {
							"ffmpeg", 
							"-i",
							pathvideo,
							"-filter_complex",
							"color=c=tan:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
									+ "scale=1080x1080 [upperleft]; [base][upperleft] "
									+ "overlay=shortest=1:x=0:y=0",
									"-c:v",
									"libx264", "-preset",
									"ultrafast", 
									"-crf",
									"20",
									"-c:a",
									"copy",
									path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}

			}else if (colorcheck == 3){

				if (!fillcheck)
				{
					String[] complexCommand = {
							"ffmpeg", 
							"-i", 
							pathvideo,
							"-filter_complex", 
							"color=c=teal:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=540x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=270:y=0",
							"-c:v",
							"libx264", 
							"-preset",
							"ultrafast",
							"-crf",
							"20", 
							"-c:a", 
							"copy",
							path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}else
				{

					String[] complexCommand = {
							"ffmpeg", 
							"-i",
							pathvideo,
							"-filter_complex",
							"color=c=teal:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=1080x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=0:y=0",
							"-c:v", 
							"libx264", 
							"-preset",
							"ultrafast", 
							"-crf",
							"20", 
							"-c:a", 
							"copy",
							path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}

			}else if (colorcheck == 4){

				if (!fillcheck){

					String[] complexCommand = {
							"ffmpeg",
							"-i", 
							pathvideo,
							"-filter_complex", 
							"color=c=thistle:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=540x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=270:y=0",
							"-c:v",
							"libx264",
							"-preset",
							"ultrafast", 
							"-crf",
							"20", 
							"-c:a", 
							"copy",
							path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}else
				{

					String[] complexCommand = {
							"ffmpeg",
							"-i",
							pathvideo,
							"-filter_complex",
							"color=c=thistle:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=1080x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=0:y=0",
							"-c:v", "libx264",
							"-preset", "ultrafast",
							"-crf", "20", 
							"-c:a",
							"copy",
							path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}

			}else if (colorcheck == 5){

				if (!fillcheck)
				{
					String[] complexCommand = {
							"ffmpeg", "-i", pathvideo,
							"-filter_complex",
							"color=c=tomato:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=540x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=270:y=0",
							"-c:v", "libx264", "-preset",
							"ultrafast", "-crf", "20", "-c:a", "copy",
							path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}else
				{

					String[] complexCommand = {
							"ffmpeg", "-i", pathvideo,
							"-filter_complex",
							"color=c=tomato:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=1080x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=0:y=0",
							"-c:v", "libx264", "-preset", "ultrafast",
							"-crf", "20", "-c:a", "copy", path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}

			}else if (colorcheck == 6){
				if (!fillcheck)
				{
					String[] complexCommand = {
							"ffmpeg", "-i", pathvideo,
							"-filter_complex",
							"color=c=turquoise:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=540x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=270:y=0",
							"-c:v", "libx264", "-preset",
							"ultrafast", "-crf", "20", "-c:a", "copy",
							path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}else
				{

					String[] complexCommand = {
							"ffmpeg", "-i", pathvideo,
							"-filter_complex",
							"color=c=turquoise:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=1080x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=0:y=0",
							"-c:v", "libx264", "-preset", "ultrafast",
							"-crf", "20", "-c:a", "copy", path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}

			}else if (colorcheck == 7){

				if (!fillcheck){

					String[] complexCommand = {"ffmpeg", "-i", pathvideo,
							"-filter_complex","color=c=violet:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=540x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=270:y=0",
							"-c:v", "libx264", "-preset", "ultrafast", "-crf", "20","-c:a", "copy",path};

					vk.run(complexCommand, workFolder, getApplicationContext());

				}else {

					String[] complexCommand = {"ffmpeg", "-i", pathvideo,
							"-filter_complex","color=c=violet:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=1080x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=0:y=0",
							"-c:v", "libx264", "-preset", "ultrafast", "-crf", "20","-c:a", "copy",path};

					vk.run(complexCommand, workFolder, getApplicationContext());

				}

			}else if (colorcheck == 8){

				if (!fillcheck){

					String[] complexCommand = {"ffmpeg", "-i", pathvideo,
							"-filter_complex","color=c=whitesmoke:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=540x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=270:y=0",
							"-c:v", "libx264", "-preset", "ultrafast", "-crf", "20","-c:a", "copy",path};

					vk.run(complexCommand, workFolder, getApplicationContext());

				}else {

					String[] complexCommand = {"ffmpeg", "-i", pathvideo,
							"-filter_complex","color=c=whitesmoke:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=1080x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=0:y=0",
							"-c:v", "libx264", "-preset", "ultrafast", "-crf", "20","-c:a", "copy",path};

					vk.run(complexCommand, workFolder, getApplicationContext());

				}

			}else if (colorcheck == 9){

				if (!fillcheck){

					String[] complexCommand = {"ffmpeg", "-i", pathvideo,
							"-filter_complex","color=c=yellow:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=540x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=270:y=0",
							"-c:v", "libx264", "-preset", "ultrafast", "-crf", "20","-c:a", "copy",path};

					vk.run(complexCommand, workFolder, getApplicationContext());

				}else {

					String[] complexCommand = {"ffmpeg", "-i", pathvideo,
							"-filter_complex","color=c=yellow:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=1080x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=0:y=0",
							"-c:v", "libx264", "-preset", "ultrafast", "-crf", "20","-c:a", "copy",path};

					vk.run(complexCommand, workFolder, getApplicationContext());

				}

			}else if (colorcheck == 10){

				// 10 is the highest value handled; anything past it falls through with no command.
				if (!fillcheck)
				{
					String[] complexCommand = {
							"ffmpeg", "-i", pathvideo,
							"-filter_complex",
							"color=c=yellowgreen:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=540x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=270:y=0",
							"-c:v", "libx264", "-preset",
							"ultrafast", "-crf", "20", "-c:a", "copy",
							path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}else
				{

					String[] complexCommand = {
							"ffmpeg", "-i", pathvideo,
							"-filter_complex",
							"color=c=yellowgreen:s=1080x1080 [base]; [0:v] setpts=PTS-STARTPTS, "
							+ "scale=1080x1080 [upperleft]; [base][upperleft] "
							+ "overlay=shortest=1:x=0:y=0",
							"-c:v", "libx264", "-preset", "ultrafast",
							"-crf", "20", "-c:a", "copy", path };

					vk.run(complexCommand, workFolder, getApplicationContext());

				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Second stage, used only when music is requested. It runs compress1 off the main thread, then
	 * either opens VideoPlay on file or schedules rotationcheck; the dialog stays shown from the
	 * first stage and is only relabeled here.
	 */
	class MyAsyncTask1 extends AsyncTask<String, String, Void> {

		InputStream inputStream = null;
		String result = "";

		@Override
		protected void onPreExecute()
		{
			progressBar.setMessage("Adding Music...");
		}

		@Override
		protected Void doInBackground(String... params) {

			compress1();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			// On this path only compress1 writes file, so file exists only if the mux succeeded.
			if (!file.exists())
			{
				progressBar.dismiss();
				Toast.makeText(getApplicationContext(), "Cannot create the video!", Toast.LENGTH_SHORT).show();

			}else if (rotation == 0)
			{
				if (progressBar.isShowing())
				{
					progressBar.dismiss();
				}
				// ftemp holds the render without music and is no longer needed once file exists.
				if (ftemp.exists())
				{
					ftemp.delete();
				}

				Intent i = new Intent(Savingclass.this, VideoPlay.class);
				i.putExtra("file_dir", file.getAbsolutePath());
				i.putExtra("value", 1);
				startActivity(i);
				// finish removes this activity, so Back from VideoPlay does not return to the
				// rendering screen.
				finish();

			}else
			{

				if (progressBar.isShowing())
				{
					progressBar.dismiss();
				}

				// The rotation stage starts 1000 ms later on the main-thread Handler, and
				// rotationcheck.onPreExecute shows the dialog again.
				handler.postDelayed(new Runnable() {

					@Override
					public void run()
					{
						new rotationcheck().execute();
					}
				}, 1000);
			}
		}
	}

	/**
	 * First stage: shows a non-cancelable dialog and renders through compressImage in the
	 * background. It then checks the output and picks the next step: MyAsyncTask1 for music,
	 * rotationcheck for a nonzero rotation, or VideoPlay directly.
	 */
	class MyAsyncTask extends AsyncTask<String, String, Void> {

		InputStream inputStream = null;
		String result = "";

		@Override
		protected void onPreExecute(){

			progressBar.setMessage("Creating Blur Video..");
			progressBar.show();
			// With cancelable off, Back does not dismiss the dialog while ffmpeg runs.
			progressBar.setCancelable(false);

		}

		@Override
		protected Void doInBackground(String... params) {

			compressImage();
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{

			// A failed render, or a blurvalue or colorcheck that runs no command, writes no file.
			if (!(check ? ftemp : file).exists())
			{
				progressBar.dismiss();
				Toast.makeText(getApplicationContext(), "Cannot create the video!", Toast.LENGTH_SHORT).show();

			}else if (check == true)
			{
				// The dialog is left showing; MyAsyncTask1 only changes its message.
				new MyAsyncTask1().execute("abc");

			}else
			{

				if (rotation == 0)
				{
					if (progressBar.isShowing())
					{
						progressBar.dismiss();
					}
					// Without music compress never writes ftemp, so this only clears a temp.mp4
					// already in the folder.
					if (ftemp.exists())
					{
						ftemp.delete();
					}

					Intent i = new Intent(Savingclass.this, VideoPlay.class);
					i.putExtra("file_dir", file.getAbsolutePath());
					i.putExtra("value", 1);
					startActivity(i);
					finish();

				}else
				{
					if (progressBar.isShowing())
					{
						progressBar.dismiss();
					}

					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							new rotationcheck().execute();
						}
					}, 1000);

				}

			}

		}
	}

	/**
	 * Renders pathvideo over a blurred copy of itself on a 1080x1080 canvas. blurvalue sets the
	 * boxblur radius: 1, 8 and 16 use that radius, 25 uses 30, and any other value runs no
	 * command, so path is not written.
	 */
	private void blurcheck(String workFolder,String path) {

		try
		{
			if (blurvalue==1) {

				// yadif deinterlaces, then the frame is scaled to 1080x1080 and split in two. [v1]
				// is blurred into the background [bg], and [v2] is scaled to 540x1080 and overlaid
				// at x=270, which centers it since (1080-540)/2=270. With fillcheck, [v2] is
				// 1080x1080 at 0:0 and covers the blurred background completely.
				String[] complexCommand = {
						"ffmpeg",
						"-i",
						pathvideo,
						"-filter_complex",
						!fillcheck ? ("[0:v]yadif=0:-1:0,scale=1080:1080,split [v1][v2] ; [v1]scale=1080:1080,boxblur=1 [bg]; [v2]scale=540:1080 [fg]; [bg][fg] overlay=270:0 [video]") : ("[0:v]yadif=0:-1:0,scale=1080:1080,split [v1][v2] ; [v1]scale=1080:1080,boxblur=1 [bg]; [v2]scale=1080:1080 [fg]; [bg][fg] overlay=0:0 [video]"),
						"-map", "[video]",

						"-c:v", "libx264",
						"-preset", "ultrafast",
						"-crf", "20",
						"-c:a", "copy",
						path

				};

				// Because -map selects only [video], the output has no audio stream; any music
				// comes from compress1.
				vk.run(complexCommand, workFolder, getApplicationContext());


		} else if (blurvalue==8){

			String[] complexCommand = {
					"ffmpeg",
					"-i",
					pathvideo,
					"-filter_complex",
					!fillcheck ? ("[0:v]yadif=0:-1:0,scale=1080:1080,"
							+ "split [v1][v2] ; [v1]scale=1080:1080,boxblur=8 "
							+ "[bg]; [v2]scale=540:1080 [fg]; [bg][fg] overlay=270:0 [video]")
					: ("[0:v]yadif=0:-1:0,scale=1080:1080,split [v1][v2] "
							+ "; [v1]scale=1080:1080,boxblur=8 [bg]; [v2]scale=1080:1080 "
							+ "[fg]; [bg][fg] overlay=0:0 [video]"),
							"-map", "[video]",

							"-c:v", "libx264",
							"-preset", "ultrafast",
							"-crf", "20",
							"-c:a", "copy",
							path

			};

			vk.run(complexCommand, workFolder, getApplicationContext());


		} else if (blurvalue==16){

			String[] complexCommand = {
					"ffmpeg",
					"-i",
					pathvideo,
					"-filter_complex",
					!fillcheck ? ("[0:v]yadif=0:-1:0,scale=1080:1080,"
							+ "split [v1][v2] ; [v1]scale=1080:1080,boxblur=16 "
							+ "[bg]; [v2]scale=540:1080 [fg]; [bg][fg] overlay=270:0 [video]")
					: ("[0:v]yadif=0:-1:0,scale=1080:1080,split [v1][v2] "
							+ "; [v1]scale=1080:1080,boxblur=16 [bg]; [v2]scale=1080:1080 "
							+ "[fg]; [bg][fg] overlay=0:0 [video]"),
							"-map", "[video]",

							"-c:v", "libx264",
							"-preset", "ultrafast",
							"-crf", "20",
							"-c:a", "copy",
							path
			};

			vk.run(complexCommand, workFolder, getApplicationContext());


		} else if (blurvalue==25){

			// blurvalue 25 maps to boxblur=30, not 25.
			String[] complexCommand = {"ffmpeg", "-i",
					pathvideo,
					"-filter_complex",
					!fillcheck ? ("[0:v]yadif=0:-1:0,scale=1080:1080,"
							+ "split [v1][v2] ; [v1]scale=1080:1080,boxblur=30 "
							+ "[bg]; [v2]scale=540:1080 [fg]; [bg][fg] overlay=270:0 [video]")
					: ("[0:v]yadif=0:-1:0,scale=1080:1080,split [v1][v2] "
							+ "; [v1]scale=1080:1080,boxblur=30 [bg]; [v2]scale=1080:1080 "
							+ "[fg]; [bg][fg] overlay=0:0 [video]"),

							"-map", "[video]",
							"-c:v", "libx264",
							"-preset", "ultrafast",
							"-crf", "20",
							"-c:a", "copy",
							path
			};

			vk.run(complexCommand, workFolder, getApplicationContext());

		}

	}catch (Exception e)
	{
		e.printStackTrace();
	}

	}

	/**
	 * Last stage, started through Handler.postDelayed from the earlier stages when rotation is
	 * nonzero. It shows the dialog, runs rotate1 in the background to write filenew from file,
	 * then removes the intermediate files and opens VideoPlay.
	 */
	private class rotationcheck extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setMessage("Rotating Video...");
			progressBar.show();
			progressBar.setCancelable(false);

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try
			{
				rotate1();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);


			if (progressBar.isShowing())
			{
				progressBar.dismiss();
			}
			// MyAsyncTask1 leaves ftemp in place when it hands off to rotation, so the file is
			// cleared here.
			if (ftemp.exists())
			{
				ftemp.delete();
			}

			if (rotation == 0)
			{

				Intent i = new Intent(Savingclass.this, VideoPlay.class);
				i.putExtra("file_dir", file.getAbsolutePath());
				i.putExtra("value", 1);
				startActivity(i);
				finish();

			}else
			{
				// file is the unrotated copy; filenew replaces it as the result.
				if (file.exists())
				{
					file.delete();
				}

				Handler handler = new Handler();
				// onPostExecute runs on the main thread, so this new Handler posts the VideoPlay
				// launch there, 500 ms later.
				handler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						Intent i = new Intent(Savingclass.this, VideoPlay.class);
						i.putExtra("file_dir", filenew.getAbsolutePath());
						i.putExtra("value", 1);
						startActivity(i);
						finish();
					}
				}, 500);

			}

		}
	}

	/**
	 * Supplies the working folder and filenew as the rotation target.
	 */
	public void rotate1()
	{
		try
		{
			String workFolder = getApplicationContext().getFilesDir().getAbsolutePath();

			rotate(workFolder, filenew.toString());

		}catch (Exception e)
		{
		}

	}

	/**
	 * Rotates file into path1 with ffmpeg's rotate filter. The angle is given in radians as
	 * degrees*PI/180; for example 90*PI/180 is about 1.571. Only 90, 270 and 180 build a command,
	 * and -y lets ffmpeg overwrite path1 without asking.
	 */
	private void rotate(String workFolder, String path1)
	{
		try
		{
			if (rotation == 90)
			{

				// Built as one space-separated string and split into arguments by
				// GeneralUtils.utilConvertToComplex. The rotate filter keeps the input's width and
				// height by default, and the rendered frame is a 1080x1080 square, so a quarter
				// turn fits without cropping.
				String	command = ("ffmpeg -y -i" + " " +  file.getAbsolutePath() +" "+ "-strict experimental -vf rotate=90*PI/180 -preset ultrafast" + " " +  path1);

				String[] complexCommand = GeneralUtils.utilConvertToComplex(command);
				vk3.run(complexCommand, workFolder, getApplicationContext());

			}else if (rotation == 270)
			{
				String	command = ("ffmpeg -y -i" + " " + file.getAbsolutePath() +" "+ "-strict experimental -vf rotate=270*PI/180 -preset ultrafast" + " " +  path1);
				String[] complexCommand = GeneralUtils.utilConvertToComplex(command);
				vk3.run(complexCommand, workFolder, getApplicationContext());

			}else if (rotation == 180)
			{
				String	command = ("ffmpeg -y -i" + " " + file.getAbsolutePath() +" "+ "-strict experimental -vf rotate=180*PI/180 -preset ultrafast" + " " +  path1);
				String[] complexCommand = GeneralUtils.utilConvertToComplex(command);
				vk3.run(complexCommand, workFolder, getApplicationContext());
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
