/*
 * Lists the contents of the Video_Blur folder on external storage, with a video thumbnail and a
 * name in each row. Tapping a row plays that entry in VideoPlay, and a long press deletes it after
 * a confirmation. fileName holds entry names and subfolder holds full paths; both are parallel
 * lists built in onCreate. A row position indexes both lists, so a removal must take the same
 * index from each. The adapter holds subfolder itself, so notifyDataSetChanged after a removal
 * refreshes the rows.
 */
package com.zenrelin.Video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class VideoFolder extends Activity{
	ImageAdapter adapter;
	ImageView back;
    Context mContext;
	File imageDir;
	File imageDir1;
	File[] mediaFiles;
	ArrayList<String> fileName=new ArrayList<String>();
	ArrayList<String> subfolder=new ArrayList<String>();
	String name=null;
	MediaPlayer md;
	ListView listView;
	Bitmap crop_bitmap;
	String[] filecheck;
	String file_name;
	String root;
	String ptr;
	File [] subFiles;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	
	
   @SuppressLint("ShowToast")
@Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_listview);
      
       AdView mAdView = (AdView) findViewById(R.id.adView);
       AdRequest adRequest = new AdRequest.Builder()
               .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
               .addTestDevice("INSERT_YOUR_TEST_DEVICE_ID_HERE")
               .build();


       mAdView.loadAd(adRequest);
       back=(ImageView)findViewById(R.id.back);
       listView=(ListView)findViewById(R.id.gridView1);
       
       back.setOnClickListener(new View.OnClickListener() {
		
		@Override
		
		public void onClick(View v) {
			finish();
		}
	});
       
       
       
       
       
       root=Environment.getExternalStorageDirectory().toString();
	
	 	imageDir=new File(root+"/Video_Blur");
 	  // File.length is 0 for a missing folder, so the hint toast shows; listFiles then gives null.
 	  if(imageDir.length()==0){
 		  Toast.makeText(getApplicationContext(), getResources().getString(R.string.firstly_create), Toast.LENGTH_SHORT).show();
 	  }
 	     mediaFiles=imageDir.listFiles();
 	
		// With a null listing, reading mediaFiles.length throws inside this try and the exception
		// is only printed. Both lists then stay empty and the list shows no rows.
		try {
			if(mediaFiles.length>0){
		      for(File file:mediaFiles ){
			   fileName.add(readFileName(file));
		            }

		      filecheck=imageDir.list();
		      // Fills subfolder by index alongside fileName, so paths and names share row
		      // positions.
		      for(int i=0;i<=mediaFiles.length-1;i++){
			   subFiles=imageDir.listFiles();
			   subfolder.add(subFiles[i].toString());
					}
			   }
			  else{
			   Toast.makeText(getBaseContext(), getResources().getString(R.string.firstly_create), Toast.LENGTH_SHORT).show();
			   }
			   } catch (Exception e) {
				   e.printStackTrace();
					}
	  	
			   adapter = new ImageAdapter(VideoFolder.this, subfolder);
 	               listView.setAdapter(adapter);
                  
                   listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						
						
						   // Rebuilds the path from root and the row's name. Value 2 tells
						   // VideoPlay the file is already kept, so it hides its save button and
						   // does not delete the file when the user leaves.
						   String videoName    =fileName.get(position);
				        	String file_dir=root+"/Video_Blur/"+videoName;
							Intent intent=new Intent(VideoFolder.this,VideoPlay.class);
							intent.putExtra("file_dir", file_dir);
							intent.putExtra("value", 2);
							startActivity(intent);
						
						
					}
				});    
                   listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
						Show_Alert_box(view.getContext(), getResources().getString(R.string.deleted), position);
						// Returning true consumes the long press, so the plain click does not also
						// fire.
						return true;
					}
				});
                 
  	}
   public String readFileName(File file){
		return file.getName();
	}

   
   
	 public class ImageAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ArrayList<String> videoPaths;
		Bitmap bitmap;

		BitmapFactory.Options options;
		 /**
		  * Also stores the activity in the outer mContext field; paths is kept by reference, so
		  * later removals from subfolder show up here.
		  */
		 public ImageAdapter(VideoFolder mainActivity, ArrayList<String> paths) {
	   
		  videoPaths=paths;
	      mContext=mainActivity;
	      options = new BitmapFactory.Options();
			
			options.inSampleSize = 5;
	    
		}
		@Override
		public int getCount() {
			return videoPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			
			// A new row is inflated on every call with convertView unused, and the thumbnail is
			// decoded on the calling thread each time.
			View gridItems =getLayoutInflater().inflate(R.layout.inflate, parent, false);
			ImageView slide;
			TextView textview;
			slide = (ImageView) gridItems.findViewById(R.id.slide);
			textview = (TextView) gridItems.findViewById(R.id.textslide);
				String path=	videoPaths.get(position);
				
				// Strips the folder prefix to show only the entry name; for example, root plus
				// /Video_Blur/clip.mp4 shows clip.mp4.
				textview.setText(path.replace(root+"/Video_Blur/", ""));
				
				bitmap=getVideoFrame(videoPaths.get(position));
				slide.setImageBitmap(bitmap);
				
					return gridItems;
		}
}
	 
	 @SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
		public static Bitmap getVideoFrame(String videoPath) {	    	
	 	   // MICRO_KIND asks for the smallest thumbnail; ThumbnailUtils returns null when no frame
	 	   // can be decoded, which leaves the row's image empty.
	 	   return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND); }
    
	 @Override
	 public void onBackPressed() {
			super.onBackPressed();
			finish();
		}

	 public void Show_Alert_box(Context activity,String message,final int pos){
   	  
         // pos is the long-pressed row; it must still index both lists when Ok is tapped.
         final AlertDialog alertDialog = (new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)).create();

         alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
         {
             public void onClick(DialogInterface dialog, int which)
             {
           	   // Any exception here, such as an out-of-range pos, is dropped, and the list is
           	   // refreshed anyway.
           	   try {
         		   String videoName    =fileName.get(pos);
            		String file_dir=root+"/Video_Blur/"+videoName;
                   File videoFile =new File(file_dir);  
                
                   if (videoFile.exists()) 
                   {
                   	// Only an entry that was deleted loses its row. Both lists lose the same index
                   	// so they stay aligned with each other and with the rows.
                   	if (videoFile.delete())
                   	{
                   		fileName.remove(pos);
                   		subfolder.remove(pos);
                   	}
                   }
                   else
                   {
                   	 // The entry is not on disk, so both lists keep their row.
                   	 Toast.makeText(getApplicationContext(),"not exist",Toast.LENGTH_SHORT).show();
                   }
                   } catch (Exception e) {
                   }
                   adapter.notifyDataSetChanged();
                   listView.invalidateViews();
             }
         });
         alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
         {
             public void onClick(DialogInterface dialog, int which)
             {
                 alertDialog.dismiss();
             }
         });
         alertDialog.setMessage(message);
         alertDialog.show();

     }
	 
	 /**
	  * Deletes depth first: File.delete removes only empty directories, so children go before
	  * their parent. For a plain file listFiles gives null and only that file is deleted.
	  */
	 public static void deleteFolder(File fileOrDirectory) {
  	     File[] list = fileOrDirectory.listFiles();
  	     if ( list != null ) 
  	     {
  	         for ( File f : list ) 
  	         {
  	              if ( f.isDirectory() ) 
  	                  deleteFolder(f);
  	              else 
  	                  f.delete();
  	         }
  	     }
  	     fileOrDirectory.delete();
  	}

}
