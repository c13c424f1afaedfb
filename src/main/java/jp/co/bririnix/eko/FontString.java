/*
 * Renders text into transparent ARGB_4444 bitmaps with one shared Paint and static size and
 * colors, then hands the image out as PNG. StringDraw splits the text on a tab into two groups of
 * newline-separated rows, sizes the bitmap from the widest row and the line height, and draws each
 * row, optionally shadowed. StringToFile writes the PNG to the cache directory, while
 * StringDrawToPngData fills a shared buffer that GetStringPngImage then copies out, so those two
 * must be called in that order. init must run first to set the defaults and the Context used for
 * files.
 */
package jp.co.bririnix.eko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/*
 *
	android.graphics

	Color					0xAARRGGBBのAndroid固有のモデルで表す。
	ColorFilter				画像の色合いを変更するための補助クラス
	DrawFilter				Canvas描画するときの点や線の描画方法を変更する
	Matrix					3x3の変換マトリックスを保持・操作するクラス
	NinePatch				イメージを縦横9分割して各部の拡張を制御する
	Paint					文字や画像をCanvasで描画する時のパラメータを保持し操作する
	Path					パスつまり線を描くための描画命令を保持する
	PathEffect				パスを描くときの変更を容易にする
	Picture					Canvasの状態とCanvasの描画命令を保持する。描画した結果ではない
	Rect					画像などの四角形を定義する
	Region					領域つまり、描画パスで閉じられた領域を扱うことができる
 *
 *
 */
public class FontString
{
	public static int m_fontSize;
	public static int m_fontColor = 0xffffffff;
	public static int m_fontSubColor = 0xffffffff;
	/**
	 * Shared by all measuring and drawing; StringDraw switches its color on each pass, so the last
	 * color set stays on it afterwards.
	 */
	public static Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FAKE_BOLD_TEXT_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
	/**
	 * Holds only the latest PNG; StringDrawToPngData resets it on each call.
	 */
	public static ByteArrayOutputStream m_os = new ByteArrayOutputStream();//png data
	private static Context m_context = null;
	public static void printf(String str){
	}
	
	public static void init(Context c)
	{
		_SetFontSize(20);
		_SetFontColor(255, 255, 255, 255);
		_SetFontSubColor(0, 0, 0, 255);
		m_context = c;
	}
	
	/*
	 * 
	 * Text To Bitmap Function
	 * 
	*/
	public static Bitmap StringDraw(String str,boolean isShadow)
	{
		// テキストのHorizontal Advance Total
		float lineWidth = 0;
		int bitmapWidth = 0;
		Paint.FontMetrics fontProp = m_paint.getFontMetrics();
		Vector<String> linesBeforeTab = new Vector<String>();
		Vector<String> linesAfterTab = new Vector<String>();
		int rowCount = 0;
        if ( str != null )
        {
        	// Only the first two tab-separated blocks are read, so text after a second tab is not
        	// drawn. A null string leaves both row lists empty and rowCount at 0.
        	Vector<String> blocks = split(str,"\t");
            if( blocks.size() > 0 ){
            	linesBeforeTab = split(blocks.elementAt(0),"\n");
            	rowCount = linesBeforeTab.size();
            	for(int i=0; i<linesBeforeTab.size(); i++)
            	{
            		lineWidth = 0;
            		// A row's width is the sum of its character advances; bitmapWidth keeps the
            		// widest row, truncated to int.
            		float[] charWidths = new float[ linesBeforeTab.elementAt(i).length() ];
            		m_paint.getTextWidths( linesBeforeTab.elementAt(i) , charWidths);
            		for (int j=0; j<charWidths.length; j++) {
                        lineWidth += charWidths[j];
                    }
            		if(bitmapWidth < lineWidth) bitmapWidth = (int)lineWidth;
            	}
            }
            if(blocks.size() > 1){
            	linesAfterTab = split(blocks.elementAt(1),"\n");
            	rowCount += linesAfterTab.size();
            	for(int i=0; i<linesAfterTab.size(); i++)
            	{
            		lineWidth = 0;
            		float[] charWidths = new float[ linesAfterTab.elementAt(i).length() ];
            		m_paint.getTextWidths( linesAfterTab.elementAt(i) , charWidths);
            		for (int j=0; j<charWidths.length; j++) {
                        lineWidth += charWidths[j];
                    }
            		if(bitmapWidth < lineWidth) bitmapWidth = (int)lineWidth;
            	}
            }
        }
        // Height covers the font box from top to bottom for each row; a rowCount of 0 or 1 still
        // gives one line, so null text yields a 1-pixel-wide, one-line bitmap, and 3 rows give
        // 3*lineHeight.
        int lineHeight = (int)(fontProp.bottom-fontProp.top);
        if (isShadow) {bitmapWidth++;lineHeight++;}//文字の陰
        /* ビットマップ文字列バッファを作成 */
        
        // 空文字列でも幅1以上にする (幅0ではBitmapを作れない)
        Bitmap bitmap = Bitmap.createBitmap(Math.max(bitmapWidth, 1) ,
        		((rowCount<=1) ? lineHeight : (rowCount*lineHeight)),
	    		Bitmap.Config.ARGB_4444);

	    Canvas canvas = new Canvas( bitmap );
	    canvas.drawColor( Color.argb(0, 0, 0, 0) );
	    // Rows before the tab come first; once i passes their count, i minus that count indexes
	    // the rows after the tab.
	    int i;
	    for(i=0; i<rowCount; i++)//縦方向の数
	    {
	    	if(linesBeforeTab.size() > i)
	    	{
		    	if(isShadow)
		    	{
		    		m_paint.setColor( m_fontSubColor );
		    		// The shadow is the row drawn in the sub color at offsets (0,0), (2,0), (0,2)
		    		// and (2,2), with the main color at (1,1) on top. The baseline is -ascent-4
		    		// plus m_fontSize per row, so rows step by the font size rather than by
		    		// lineHeight; at size 20, row 2 sits 40 pixels below row 0.
		    		canvas.drawText( linesBeforeTab.elementAt(i) , 0 , ( -fontProp.ascent+(-4)) + m_fontSize*i , m_paint);
		    		canvas.drawText( linesBeforeTab.elementAt(i) , 2 , ( -fontProp.ascent+(-4)) + m_fontSize*i , m_paint);
		    		canvas.drawText( linesBeforeTab.elementAt(i) , 0 , ( -fontProp.ascent+(-4)) + m_fontSize*i +2 , m_paint);
		    		canvas.drawText( linesBeforeTab.elementAt(i) , 2 , ( -fontProp.ascent+(-4)) + m_fontSize*i +2 , m_paint);
		    		m_paint.setColor( m_fontColor );
		    		canvas.drawText( linesBeforeTab.elementAt(i) , 1 , ( -fontProp.ascent+(-4)) + m_fontSize*i +1 , m_paint);
		    	}
		    	else{
		    		m_paint.setColor( m_fontColor );
		    		canvas.drawText( linesBeforeTab.elementAt(i) , 0 , ( -fontProp.ascent+(-4)) + m_fontSize*i , m_paint);
		    	}
	    	}
	    	else{
	    		if(isShadow)
		    	{
	    			m_paint.setColor( m_fontSubColor );
	    			canvas.drawText( linesAfterTab.elementAt(i-linesBeforeTab.size()) , 0 , ( -fontProp.ascent+(-4)) + m_fontSize*i , m_paint);
	    			canvas.drawText( linesAfterTab.elementAt(i-linesBeforeTab.size()) , 2 , ( -fontProp.ascent+(-4)) + m_fontSize*i , m_paint);
	    			canvas.drawText( linesAfterTab.elementAt(i-linesBeforeTab.size()) , 0 , ( -fontProp.ascent+(-4)) + m_fontSize*i +2 , m_paint);
	    			canvas.drawText( linesAfterTab.elementAt(i-linesBeforeTab.size()) , 2 , ( -fontProp.ascent+(-4)) + m_fontSize*i +2 , m_paint);
	    			m_paint.setColor( m_fontColor );
	    			canvas.drawText( linesAfterTab.elementAt(i-linesBeforeTab.size()) , 1 , ( -fontProp.ascent+(-4)) + m_fontSize*i +1 , m_paint);
		    	}
	    		else{
	    			m_paint.setColor( m_fontColor );
	    			canvas.drawText( linesAfterTab.elementAt(i-linesBeforeTab.size()) , 0 , ( -fontProp.ascent+(-4)) + m_fontSize*i , m_paint);
	    		}
	    	}
	    }
	    return bitmap;
	}

	public static String StringToFile(String str,boolean isShadow,String fp)
	{
		return saveBitmapToPng(fp , StringDraw(str,isShadow));
	}
	
	public static int StringDrawToPngData(String str,boolean isShadow)
	{
		Bitmap bitmap = StringDraw(str,isShadow);
		m_os.reset();
		// The returned byte count tells the caller how large an array to pass to
		// GetStringPngImage.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, m_os);
		return m_os.size();
	}
	
	public static void GetStringPngImage(byte[] imgbuf)
	{
		byte[] png = m_os.toByteArray();
		// imgbuf must be at least that size or the copy throws ArrayIndexOutOfBoundsException; any
		// bytes past it are left untouched.
		for(int i=0; i<png.length; i++){
			imgbuf[i] = png[i];
		}
	}
	
	public static void _SetFontSize(int size){
		// m_fontSize is also StringDraw's row step, so it is kept in step with the Paint's text
		// size.
		m_fontSize=size;
		m_paint.setTextSize( size );
	}
	public static int _GetFontSize(){
		return m_fontSize;
	}

	
	public static void _SetFontName(){
		m_paint.setTypeface( Typeface.SANS_SERIF );
	}
	
	public static void _SetFontColor(int r,int g ,int b ,int a){
		// Parameters arrive as r,g,b,a, but Color.argb takes alpha first.
		m_fontColor = Color.argb(a, r, g, b);
	}
	public static void _SetFontSubColor(int r,int g ,int b ,int a){
		m_fontSubColor = Color.argb(a, r, g, b);
	}
	
	public static float _GetAscenderSize(){
		Paint.FontMetrics fm = m_paint.getFontMetrics();
		return ( -fm.ascent );
	}

	public static float _GetDescenderSize(){
		Paint.FontMetrics fm = m_paint.getFontMetrics();
		return fm.descent;
	}

	/**
	 * Empty pieces are kept, a trailing one too: split("a\tb\t","\t") gives a, b and an empty
	 * string, and text without the key gives one element.
	 */
	public static Vector split(String split_str,String split_key){
		int old_index = 0;
		int now_index = 0;
		Vector<String> split_data = new Vector<String>();
		while((now_index = split_str.indexOf(split_key,old_index)) != -1){
			split_data.addElement(split_str.substring(old_index,now_index));
			old_index = now_index+split_key.length();
		}
		split_data.addElement(split_str.substring(old_index));
		return split_data;
	}
	
	public static String saveBitmapToPng(String filename,final Bitmap bitmap){
		// Needs m_context from init, or this throws NullPointerException; .png is appended to the
		// given name.
		File f = new File(m_context.getCacheDir(),filename+".png");
		try {
			FileOutputStream fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100,fos);
			fos.flush();
			fos.close();
		} catch(IOException e){
			// A failed write is only logged, and the path is still returned.
			Log.i("FontString", "ERROR :" + filename + e.toString());
		}
		return f.getPath();
	}
}
