/*
 * Plays the video whose path comes in the file_dir extra, and offers saving it to the media store
 * and sharing it. The value extra decides whether the file is kept. Value 2 marks a file that is
 * already kept. Otherwise savecheck starts false, and the file is deleted when the user leaves by
 * the back image or the back key, unless done was tapped first. Share goes through a chooser. The
 * three app buttons send straight to their package and get a listener only when checkapp finds
 * that package installed.
 */
package com.zenrelin.Video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;

public class VideoPlay extends Activity implements android.view.View.OnClickListener {

	ImageView back,play;
	ImageButton share,facebook,instagram,twitter;
	VideoView video;
	Intent intent;
	String path;
	TextView done;
	int value,maxValue;
	boolean savecheck =false;
	MediaController media;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplay);
		AdView adview=(AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("INSERT_YOUR_TEST_DEVICE_ID_HERE")
        .build();
        adview.loadAd(adRequest);   
		back=(ImageView)findViewById(R.id.back);
		play=(ImageView)findViewById(R.id.play);
		share=(ImageButton)findViewById(R.id.share);
		video=(VideoView)findViewById(R.id.videoview);
		facebook=(ImageButton)findViewById(R.id.facebook);
		instagram=(ImageButton)findViewById(R.id.instagram);
		twitter=(ImageButton)findViewById(R.id.twitter);
		 done=(TextView)findViewById(R.id.done);
		intent=getIntent();
		path=intent.getStringExtra("file_dir");
		// A missing value extra defaults to 1, which counts as an unsaved new video.
		value=intent.getIntExtra("value", 1);
		if(value==2){
			savecheck=true;
			done.setVisibility(View.INVISIBLE);
		}
		play.setVisibility(View.GONE);
		
		video.setVideoPath(path);
		video.start();
		
		// An installed app gets the normal icon and a click listener routed to onClick; otherwise
		// the button gets the alternate drawable and no listener, so tapping it does nothing.
		if (checkapp("com.facebook.katana")) {

			facebook.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
			facebook.setOnClickListener(this);

		} else {
			facebook.setImageDrawable(getResources().getDrawable(R.drawable.facebook1));
		}
		if (checkapp("com.instagram.android")) {

			instagram.setImageDrawable(getResources().getDrawable(R.drawable.instagram));
			instagram.setOnClickListener(this);

		} else {
			instagram.setImageDrawable(getResources().getDrawable(R.drawable.instagram1));
		}
		if (checkapp("com.twitter.android")) {

			twitter.setImageDrawable(getResources().getDrawable(R.drawable.twitter));
			twitter.setOnClickListener(this);

		} else {
			twitter.setImageDrawable(getResources().getDrawable(R.drawable.twitter1));
		}
		
		play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				play.setVisibility(View.GONE);
				video.start();
			}
		});
		
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer arg0) {
				// The controller is made and anchored to the video view once the player is
				// prepared.
				media=new MediaController(VideoPlay.this);
				video.setMediaController(media);
				media.setAnchorView(video);
			}
		});
		
		share.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				shareVideo();
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// an unsaved video is discarded when leaving
				if(savecheck){}
				else{ File f=new File(path);
				if(f.exists()){
					f.delete();
				}
				}
				finish();
			}
		});
		done.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(savecheck){}
				else{savecheck=true;
					File fnew = new File(path);
					 ContentValues values = new ContentValues();
			          values.put(MediaStore.Video.Media.DATA, fnew.getPath());
			          values.put(MediaStore.Video.Media.DATE_TAKEN, fnew.lastModified());
			          getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			         getApplication().getContentResolver().notifyChange(Uri.parse("file://" + fnew.getPath()), null);
			         Toast.makeText(VideoPlay.this, "Save", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	@SuppressLint({ "NewApi", "InlinedApi" })
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public int lengthofvideo(String path) throws IOException{
		 MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		 retriever.setDataSource(path);
		 String duration=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		 retriever.release();
		 long time=Long.parseLong(duration);
		return (int)time;
	}
	 public void shareVideo (){
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("video/*");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Video");
			// The authority is the package name plus .myfileprovider; getUriForFile throws
			// IllegalArgumentException unless a provider with that authority covers the file's
			// path.
			Uri videoUri = FileProvider.getUriForFile(getApplicationContext(),
					getPackageName().toString() + ".myfileprovider", new File(path));
			// Lets the chosen app read the content URI without a storage permission of its own.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sendIntent.putExtra(Intent.EXTRA_STREAM,videoUri);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "#PhotoSlideGram");
			 startActivity(Intent.createChooser(sendIntent,getResources().getString(R.string.share)));
		}

	@Override
	public void onBackPressed() {
		// super finishes the activity first; the unsaved file is then deleted, as with the back
		// image.
		super.onBackPressed();
		if(savecheck){}
		else{ File f=new File(path);
		if(f.exists()){
			f.delete();
		}
		}
		
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
	 * that is the only case that returns false.
	 */
	private boolean checkapp(String pkg){
		
		boolean app_installed = false;
		
		try {
			
			PackageManager pkm = getPackageManager();
			pkm.getApplicationInfo(pkg, 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	@Override
	public void onClick(View v) {
		// Each case builds a content URI the same way as shareVideo and targets its app with
		// setPackage, so no chooser appears.
		switch (v.getId()) {
		case R.id.facebook:
			
				 File facebook = new File(path);
				 	Uri FbUri = FileProvider.getUriForFile(getApplicationContext(),
							getPackageName().toString() + ".myfileprovider", facebook);
					Intent Fbintent = new Intent(Intent.ACTION_SEND);
					Fbintent.setType("video/*");
					Fbintent.putExtra(Intent.EXTRA_STREAM,FbUri);
					Fbintent.setPackage("com.facebook.katana");
					startActivity(Fbintent);

			break;
		case R.id.instagram:
			
			File instagram = new File(path);
			
			Uri instaUri = FileProvider.getUriForFile(getApplicationContext(),
					getPackageName().toString() + ".myfileprovider", instagram);
			
			Intent instaintent = new Intent(android.content.Intent.ACTION_SEND);

			instaintent.setType("video/*");
			instaintent.putExtra(Intent.EXTRA_STREAM, instaUri);
			instaintent.setPackage("com.instagram.android");
			
			startActivity(instaintent);

			break;

		case R.id.twitter:
			
			 File twitter = new File(path);
			 Uri twitterUri = FileProvider.getUriForFile(getApplicationContext(),
						getPackageName().toString() + ".myfileprovider", twitter);
			Intent twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
			
			twitterIntent.setType("video/*");
			twitterIntent.putExtra(Intent.EXTRA_STREAM, twitterUri);
			twitterIntent.setPackage("com.twitter.android");
			
			startActivity(twitterIntent);
			
			break;
		default:
			break;
		}
	}
}
