/*
 * Saves and loads a single UTF-8 text value in a fixed directory on external storage. Both public
 * methods first run the mount check, then build the path from getSDCardPath, READ_WRITE_DATA_PATH
 * and the file name. Two listed device codes take a separate route for the mount check and the
 * path. Failures are logged and returned as false or null, never thrown.
 */
package jp.co.bririnix.android.connect.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

import jp.co.bririnix.android.connect.DebugLog;

public class SDCardManager {
	
	private static final String READ_WRITE_DATA_PATH = "/Android/data/ConnectSDK/";
	
	public static boolean writeSDCardData(String writeData, String saveFileName) {
		
		if( insertSDCardCheck() ) {
			
			// getSDCardFreeSize returns -1 when the card is not mounted or StatFs fails; otherwise
			// free bytes are compared with writeData.length(), the character count.
			if( getSDCardFreeSize() == -1 || getSDCardFreeSize() < writeData.length() ) {
				
				DebugLog.d("SDCardManager", "writeSDCardData() Couldn't Write SDCard");
				return false;
			}
			
			try {
				
				if( getSDCardPath() != null ) {
					
					String filePath = getSDCardPath() + READ_WRITE_DATA_PATH + saveFileName;
					DebugLog.d("SDCardManager", "writeSDCardData() filePath : " + filePath);
					File file = new File(filePath);
					
					// The old file is deleted and the stream below opens in append mode, so the
					// file ends up holding only writeData.
					if(file.exists())
						file.delete();
					
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file , true);
					OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
					BufferedWriter bw = new BufferedWriter(osw);
					
					DebugLog.d("SDCardManager", "writeSDCardData() writeData : " + writeData);
					// The finally closes the writer chain, and with it the FileOutputStream, even
					// if write or flush throws; the exception then reaches the outer catch and the
					// method returns false.
					try {
						bw.write(writeData);
						bw.flush();
					} finally {
						bw.close();
					}
					
					return true;
				}
				
			} catch (Exception e) {
				
				DebugLog.d("SDCardManager", "writeSDCardData() error : " + e);
			}
		}
		
		return false;
	}
	
	public static String readSDCardData(String readFileName) {
		
		String readStr = null;
		
		if( insertSDCardCheck() ) {
			if( getSDCardPath() != null ) {
				
				String filePath = getSDCardPath() + READ_WRITE_DATA_PATH + readFileName;
				BufferedReader br = null;
				DebugLog.d("SDCardManager", "readSDCardData() filePath : " + filePath);
				
				try {
					
					br = new BufferedReader( new FileReader(filePath) );
					
					// 一行ずつ読み込む
					while( br.ready() ) {
						// Each line overwrites readStr, so the result is the last line read, or
						// null if the file is missing, empty or unreadable.
						readStr = br.readLine();
					}
					
				} catch (Exception e) {
					
					DebugLog.d("SDCardManager", "readSDCardData() error1 : " + e);
				}
				
				if( br != null ) {
					try {
						br.close();
					} catch (Exception e) {
						DebugLog.d("SDCardManager", "readSDCardData() error2 : " + e);
					}
				}
			}
		}
		
		DebugLog.d("SDCardManager", "readSDCardData() readStr : " + readStr);
		
		return readStr;
	}
	
	/*
	 * SDカード差込みチェック
	 */
	private static boolean insertSDCardCheck() {
		
		try {
			
			// For these device codes the mounted state is not consulted; insertSDCardCheck_Galaxy
			// decides instead.
			if(Build.DEVICE.equals("SC-02B") || Build.DEVICE.equals("SC-01C") ) {
				
				return insertSDCardCheck_Galaxy();
			}
			else {
				
				String state = Environment.getExternalStorageState();
				
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					
					DebugLog.d("SDCardManager","insertSDCardCheck() true");
					return true;
				}
				else {
					
					DebugLog.d("SDCardManager","insertSDCardCheck() false : " + state);
				}
			}
			
		} catch (Exception e) {
			
			DebugLog.d("SDCardManager","insertSDCardCheck() error : " + e);
		}
		
		return false;
	}
	
	/**
	 * Treats the card as present only when both the free and the total byte sizes of
	 * getExternalStorageDirectory differ from those of the EXTERNAL_STORAGE path. Any equal size,
	 * a null path or a StatFs failure yields false; for example, equal totals on both paths give
	 * false.
	 */
	private static boolean insertSDCardCheck_Galaxy() {
		
		try {
			
			String inMemFilePath = android.os.Environment.getExternalStorageDirectory().toString();
			String exMemFilePath = getSDCardPath();
			
			StatFs inMemstatFs = new StatFs( inMemFilePath );
			StatFs exMemstatFs = new StatFs( exMemFilePath );
			
			long inMemFreeSize  = inMemstatFs.getAvailableBlocks() * inMemstatFs.getBlockSize();
			long inMemTotalSize = inMemstatFs.getBlockCount() * inMemstatFs.getBlockSize();
			
			long exMemFreeSize  = exMemstatFs.getAvailableBlocks() * exMemstatFs.getBlockSize();
			long exMemTotalSize = exMemstatFs.getBlockCount() * exMemstatFs.getBlockSize();
			
			if( inMemFreeSize != exMemFreeSize && inMemTotalSize != exMemTotalSize) {
				
				DebugLog.d("SDCardManager", "insertSDCardCheck_Galaxy() true");
				return true;
			}
			
		} catch (Exception e) {
			DebugLog.d("SDCardManager", "insertSDCardCheck_Galaxy() error : " + e);
		}
		
		DebugLog.d("SDCardManager", "insertSDCardCheck_Galaxy() false");
		return false;
	}
	
	/*
	 * SDカードパス取得
	 */
	private static String getSDCardPath() {
		
		String filePath = null;
		
		try {
			
			if(Build.DEVICE.equals("SC-02B")  ||  Build.DEVICE.equals("SC-01C") ) {
				
				// System.getenv returns null when the variable is unset; StatFs then throws in the
				// callers, which report no card.
				filePath = System.getenv("EXTERNAL_STORAGE");
			}
			else {
				
				filePath = Environment.getExternalStorageDirectory().toString();
			}
			
		} catch (Exception e) {
			
			DebugLog.d("SDCardManager", "getSDCardPath() error : " + e);
		}
		
		return filePath;
	}
	
	/*
	 * SDカードの空き容量取得
	 */
	private static long getSDCardFreeSize() {
		
		// Stays -1 when the mount check fails or StatFs throws, and writeSDCardData reads that as
		// no room.
		long freeSize = -1;
		
		if( insertSDCardCheck() ) {
			
			try {
				
				String filePath = getSDCardPath();
				StatFs statFs = new StatFs(filePath);
				
				long blockSize = statFs.getBlockSize();
				long availableBlocks = statFs.getAvailableBlocks();
				long blockCount = statFs.getBlockCount();
				
				freeSize = availableBlocks * blockSize;
				long totalSize = blockCount * blockSize;
				
				DebugLog.d("SDCardManager", "getSDCardFreeSize() : free->" + freeSize + "  /  total->" + totalSize);
				
			} catch (Exception e) {
				
				DebugLog.d("SDCardManager", "getSDCardFreeSize() error : " + e);
			}
		}
		
		return freeSize;
	}
}
