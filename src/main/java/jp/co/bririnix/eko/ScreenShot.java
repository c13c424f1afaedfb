/*
 * Reads raw pixel bytes from a temporary file, rebuilds them into an ARGB_8888 bitmap, and inserts
 * that bitmap into the device's MediaStore image collection under a timestamped title. The three
 * stages run in order, and each runs only while the shared isSave flag is still true, so the first
 * failure skips the rest. Every caught exception is printed and turns the result false, and none
 * leaves the method.
 */
package jp.co.bririnix.eko;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * 
 * スクリーンショットの保存 
 *
 */
public class ScreenShot
{
    /**
     * スクリーンショットの保存 
     * @param pic_filename ピクセル情報が保存されている一時ファイル
     * @param pic_width 画面の幅
     * @param pic_height 画面の高さ
     * @return true 保存成功
     */
	static public boolean savePicture
				(
					Context context, 
					String pic_filename,
					int pic_width,
					int pic_height
				)
    {
    	boolean isSave = true;
    	byte [] pixel_data = null;
	  	try 
	  	{
			FileInputStream fis = new FileInputStream(pic_filename);
		    try {
			    // The buffer is sized from available() and filled by one read call, so pixel_data
			    // holds what that call returned.
			    pixel_data = new byte[fis.available()];
			    fis.read( pixel_data );
		    } finally {
			    // Closing in finally releases the stream even when read throws.
			    fis.close();
		    }
		}
	  	catch (FileNotFoundException e) 
	  	{
			 e.printStackTrace();
			 isSave = false;
		}
	  	catch (IOException e) 
	  	{
			e.printStackTrace();
			isSave = false;
		}

	  	Bitmap bitmap = null;
	  	if( isSave )
	  	{
		  	// ピクセル信号からBitmapを再構築する
			try
			{
				// If the file holds fewer than width*height*4 bytes, the loop throws an index
				// exception, which the catch below treats as failure.
				int[] colors = new int[pic_width * pic_height];
				
				// Rows are flipped: file row 0 becomes the bottom bitmap row (bitmapRow = height-1).
				int bitmapRow = pic_height - 1;
				for( int y=0; y < pic_height; y++, bitmapRow-- )
				{
					for( int x=0; x < pic_width; x++ )
					{	
						int pixelIndex = (bitmapRow * pic_width + x);
						// Each pixel takes four bytes: with width 4 and height 3, y=0, x=2 reads
						// from offset 8 and writes colors index 10.
						int byteOffset = (y * pic_width + x) * 4;
						
						colors[pixelIndex]  = 0;
						// File bytes come in R,G,B,A order, so bytes 10,20,30,FF (hex) pack into
						// the ARGB int 0xFF102030.
						colors[pixelIndex] |= ((int)pixel_data[byteOffset+3] & 0xFF) << 24;
						colors[pixelIndex] |= ((int)pixel_data[byteOffset+0] & 0xFF) << 16;
						colors[pixelIndex] |= ((int)pixel_data[byteOffset+1] & 0xFF) << 8;
						colors[pixelIndex] |= ((int)pixel_data[byteOffset+2] & 0xFF) << 0;
					}
				}
				
				bitmap = Bitmap.createBitmap(pic_width, pic_height, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(colors, 0, pic_width, 0, 0, pic_width, pic_height);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				isSave = false;
			}
	  	}

	  	if(isSave)
	  	{
		  	//-------------------------------------------
		  	// Bitmapファイル作成
		  	//-------------------------------------------
		  	try
		  	{
		  		// Builds a local-time yyyyMMddHHmmss stamp, zero-padding each field below 10, so
		  		// hour 9 becomes "09".
		  		Date current = new Date();
		  		String filename = "";
		  		filename += (current.getYear() + 1900);
		  		if( current.getMonth() + 1 < 10 ) filename += "0";
		  		filename += (current.getMonth() + 1);
		  		if( current.getDate() < 10 ) filename += "0";
		  		filename += (current.getDate());
		  		if( current.getHours() < 10) filename += "0";
		  		filename += (current.getHours());
		  		if( current.getMinutes() < 10 ) filename += "0";
		  		filename += (current.getMinutes());
		  		if( current.getSeconds() < 10) filename += "0";
		  		filename += (current.getSeconds());
		  		filename = "EkoImage" + filename;
		  		
		  		String url = MediaStore.Images.Media.insertImage(context.getContentResolver(),
		  				bitmap,
		  				filename,
		  				"");
		  		
		  		Log.i("ScreenShot", "File Write Success " + url);
		  		// insertImage returns null when the insert fails, and the log above runs before
		  		// this check.
		  		if( url == null )
		  		{
		  			isSave = false;
		  		}
			    
		  	}
		  	catch (UnsupportedOperationException e)
		    {
		        e.printStackTrace();
		  		isSave = false;
		  	}
		  	catch (Exception e)
		  	{
		  		e.printStackTrace();
		  		isSave = false;
		  	}
		  	
		  	Log.i("ScreenShot", "Complete savePicture : " + isSave);
	  	}

		return isSave;
	}

}
