/*
 * Downloads an image off the UI thread. Only the first URL given to execute is used: its stream is
 * read fully into memory in 10 KB chunks, and the collected bytes are decoded into a Bitmap that
 * becomes the task's result. The result is null when no URL is given, when that URL is null, or
 * when reading throws an IOException.
 */
package jp.co.calvotor.hanahuda.google.monthly;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapDownloaderTask extends AsyncTask<URL, Void, Bitmap> {

	Activity activity = null;
	static final String TAG = "BitmapDownloaderTask";
	
	// コンストラクタ
	public BitmapDownloaderTask(Activity act){
		activity = act;
	}
	
	// ダウンロードの実行
    @Override
    protected Bitmap doInBackground(URL... url)
    {
        Bitmap bmp = null;
    	
    	// Only url[0] is read; any further URLs are ignored.
    	if (url.length > 0)
        {
        	if(url[0] != null)
        	{
    			InputStream fs =null;
    			try {
    				int totalsize = 0;
    				BitmapFactory.Options opt = new BitmapFactory.Options(); 
    				// Purgeable bitmaps let the system drop pixel memory under pressure and decode
    				// again when drawn.
    				opt.inPurgeable = true; 
    				
    				int fileSize = -1;
    				if(fileSize> 0){
    					byte[] bytes = new byte[fileSize]; 
    					return BitmapFactory.decodeByteArray( bytes, 0, bytes.length, opt ); 
    				}
    				
    				fs = url[0].openStream();
    				
    			    // バイナリ受け取り出来るようにバイトストリームと繋げる
    			    ByteArrayOutputStream outstr = new ByteArrayOutputStream();
    			    Log.d("BmpLoad end ","fs.available="+fs.available());
    			    
    			    // Each read fills at most 10240 bytes, so a larger image takes several passes
    			    // of the loop.
    			    byte w[] = new byte[1024*10];
					int size = 0;
    				
    			    while (true){
    			    	
    			    	// ファイルを読み込み
    			    	size = fs.read(w);
    			    	// read returns -1 at end of stream, which is never added to the total. For
    			    	// a 25000-byte image, reads give 10240, 10240, 4520, then -1, so totalsize
    			    	// ends at 25000.
    			    	if(size!=-1)totalsize = totalsize+size;
    			    	if(size <= 0)break;
    			    	
    			    	outstr.write(w, 0, size);
    			    	Log.d("BmpLoad","size="+size+"   totalsize="+totalsize);
    			    }
    			    outstr.close();
    			    Log.d("BmpLoad end ","size="+size+"   totalsize="+totalsize);
    			    
    			    if (fs != null) {
    		            try {
    		                fs.close();
    		            } catch (Exception e) {
    		            }
    		      }
    			    
    			    // totalsize always equals the bytes written to outstr, so the whole buffer is
    			    // decoded; undecodable data gives a null Bitmap.
    			    bmp = BitmapFactory.decodeByteArray( outstr.toByteArray(), 0, totalsize, opt );
    			    
    			} catch (IOException e) {
    				e.printStackTrace();
    				if (fs != null) {
    					try {
    						fs.close();
    					} catch (Exception e1) {
    					}
    				}
    			}
    			// After an IOException bmp is still null, so null is returned.
    			return bmp;
    			
        	}
        	else
                Log.e(TAG, "Provided URL was null!");
        } else {
            Log.e(TAG, "No URLs provided!");
        }
    	return null;
    }
    
}
