/*
 * Serializes values into a fixed-size byte buffer, saves it to an app-private file with a CRC32
 * trailer, and later loads and checks it so values can be popped in the order they were pushed.
 * The state field gates everything: setContext makes it READY, pushes only write in READY, save
 * and load need READY and switch to STORE, and pops only read in STORE. point is the cursor shared
 * by writing and reading. An overflow or a CRC mismatch leaves an error state that blocks later
 * pushes and pops.
 */
package jp.co.bririnix.android.connect.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import jp.co.bririnix.android.connect.DebugLog;

public class Strage {
	
	//STATE CODES
	public static final int WLSTRAGE_STATE_NONE		= 	0;
	public static final int WLSTRAGE_STATE_READY	= 	1;
	public static final int WLSTRAGE_STATE_STORE	= 	2;
	public static final int WLSTRAGE_STATE_ERROR	= 	-1;
	public static final int WLSTRAGE_STATE_ERROR_LOAD = -2;
	public static final int WLSTRAGE_STATE_ERROR_CRC = -3;
	public static final int WLSTRAGE_STATE_ERROR_SAVE = -4;
	
	//DEFAULT VALUES
	public static final int WLSTRAGE_DEFAULT_BUFFER_SIZE = 256;

	public static final String WLSTRAGE_DEFAULT_STRAGE_NAME = "saveData.bin";
	/**
	 * Written after each pushString and searched for by popString, so a stored string ends at its
	 * first 0 byte.
	 */
	public static final byte WLSTRAGE_STRING_ENDCODE = 0;
	
	private CRC32 crc=null;
	/**
	 * Holds the payload plus the 8-byte CRC on save; its length caps the file size for both saving
	 * and loading.
	 */
	private byte[] buff; 
	private int state;//状態フラグ
	/**
	 * Pushes and pops advance it; save leaves it just past the CRC, and load resets it to 0.
	 */
	private int point;//現在ポイント番地
	private boolean dataStore; //データ更新チェックフラグ
	private String strageName; //保存ファイル名

	private Context context=null;

	/**
	 * Starts in WLSTRAGE_STATE_NONE because no context is set; setContext must come before any
	 * push, save or load.
	 */
	public Strage(){
		context = null;
		crc= new CRC32();
		//buff が初期化されていない場合少なくとも１つは初期化されるようにする。
		buffInit(WLSTRAGE_DEFAULT_BUFFER_SIZE);
		
		setStrageName(WLSTRAGE_DEFAULT_STRAGE_NAME);
	}

	public Strage(int buffSize){
		context = null;
		crc= new CRC32();
		buffInit(buffSize);
		
		setStrageName(WLSTRAGE_DEFAULT_STRAGE_NAME);
	}
	
	private void buffInit(int buffSize){
		if(buff != null){
			//リセット状態であってもバッファをいったん開放
			buff = null;
		}
		buff = new byte[buffSize];
		state = WLSTRAGE_STATE_NONE;
		if(context != null){
			//コンテキストが既にセット済みの場合はレディーに変更
			state = WLSTRAGE_STATE_READY;
		}
		dataStore = false;
		point = 0;
	}
	
	/**
	 * Drops the buffer, CRC and context. setContext only reaches READY while buff is non-null, and
	 * buffInit is called only from the constructors, so this instance cannot become READY again.
	 */
	public void release(){
		buff = null;
		point = 0;
		context = null;
		state = WLSTRAGE_STATE_NONE;
		dataStore = false;
		crc = null;
	}
	
	/**
	 * インスタンスを初期化します。
	 */
	public void init(){
		// Only the file name is reset; buffer, point and state keep their values.
		setStrageName(WLSTRAGE_DEFAULT_STRAGE_NAME);
	}
	
	/**
	 * インスタンスを初期化します。
	 * @param strName 出力ファイル名
	 */
	public void init(String strName){
		setStrageName(strName);
	}
	
	/**
	 * 出力ファイル名をセットします。
	 */
	private void setStrageName(String strName){
		strageName = strName;
	}
	
	/**
	 * コンテキストをセットします。
	 * @param con コンテキスト
	 */
	public void setContext(Context con){
		context = con;
		// READY is set whenever a buffer exists, whatever the current state, so calling this again
		// after a save, load or error makes the buffer writable again without moving point.
		if(buff != null){
			state = WLSTRAGE_STATE_READY;
		}
	}
	
	/**
	 * ステートを表示
	 * @param id 表示カスタムID
	 */
	public void checkState(int id){
		
		switch(state){
		case WLSTRAGE_STATE_ERROR_SAVE://-4
			DebugLog.e("Strage_checkState","ID:"+id+"-> SAVE ERROR");
			break;
			
		case WLSTRAGE_STATE_ERROR_CRC://-3
			DebugLog.e("Strage_checkState","ID:"+id+"-> CRC ERROR");
			break;
	
		case WLSTRAGE_STATE_ERROR_LOAD://-2
			DebugLog.e("Strage_checkState","ID:"+id+"-> LOAD ERROR");
			break;
	
		case WLSTRAGE_STATE_ERROR://-1
			DebugLog.e("Strage_checkState","ID:"+id+"-> ERROR");
			break;
	
		case WLSTRAGE_STATE_NONE://0
			DebugLog.d("Strage_checkState","ID:"+id+"-> INIT");
			break;
	
		case WLSTRAGE_STATE_READY://1
			DebugLog.d("Strage_checkState","ID:"+id+"-> READY");
			break;
	
		case WLSTRAGE_STATE_STORE://2
			DebugLog.d("Strage_checkState","ID:"+id+"-> STORE");
			break;
		}
	}
	
	/**
	 * ステートを返却する。
	 * @return ステート
	 */
	public int getState(){
		return state;
	}
	/*
	 * ここからデータ入出力メソッド
	 * 
	 * */

	
	
	/**
	 * ストレージ保存
	 */
	public boolean save(){
		boolean ret=false;
		if(state == WLSTRAGE_STATE_READY){
			DebugLog.d("Strage_save", "save start");
			//ベリファイコード生成
			//セーブデータを追加
			FileOutputStream fos = null;
			try {
				//crc生成
				crc.reset();
				// The CRC covers only bytes [0, point) written so far, and is taken before
				// pushLong so the trailer is not part of its own checksum.
				crc.update(buff, 0, point);
				long chkSum= crc.getValue();
				pushLong(chkSum);
				// CRCを追加できない(バッファ不足)場合は保存しない
				if(state != WLSTRAGE_STATE_READY){
					throw new IOException("no room for CRC");
				}
				DebugLog.d("Strage_save", "set Save Data CRC:"+chkSum);
				//saveデータをファイルに出力
				fos = context.openFileOutput(strageName, Context.MODE_PRIVATE);
				fos.write(buff,0,point);
				fos.close();
				// STORE blocks further pushes, and pops continue from past the CRC unless
				// testClearPoint rewinds point.
				state = WLSTRAGE_STATE_STORE;
				
				dataStore = true;
				ret = true;
				DebugLog.d("Strage_save", "STATE save ok :"+strageName+" --size->"+point);
			} catch (Exception e) {
				//fosをクローズ
				if(fos != null){
					try{
						fos.close();
					} catch (Exception e2){
						//何もしない。
					}
				}
				DebugLog.e("Strage_save", "ERROR save :"+e);
				state = WLSTRAGE_STATE_ERROR_SAVE;
			}
		}
		return ret;
	}
	
	/**
	 * ストレージ読込
	 */
	public boolean load(){
		boolean ret = false;
		if(state == WLSTRAGE_STATE_READY){
			DebugLog.d("Strage_load", "load start");
			FileInputStream fis = null;
			try {
				int size;
				long cs;

				fis = context.openFileInput(strageName);
				// A single read fills at most buff.length bytes and returns the count; an empty
				// file gives -1.
				size = fis.read(buff);
				fis.close();
				DebugLog.d("Strage_load", "STATE load ok :"+strageName+"--size->"+size);
				// Set before the CRC check because popLong below only reads in STORE.
				state = WLSTRAGE_STATE_STORE;
				dataStore = true;

				//末尾のCRCを検証
				point = size - 8;
				crc.reset();
				crc.update(buff, 0, point);
				cs=popLong();
				// Rewinds so callers pop values from the start, in push order.
				point=0;
				if(cs != crc.getValue()){
					state=WLSTRAGE_STATE_ERROR_CRC;
					dataStore = false;
				}
				else{
					ret = true;//crcに問題なかった場合OKとする。 
				}
				DebugLog.d("Strage_load", "check1 Save Data CRC:"+cs);
				DebugLog.d("Strage_load", "check2 Save Data CRC:"+crc.getValue());
				point = 0;

			} catch (Exception e) {
				//fis をクローズ
				if(fis != null){
					try{
						fis.close();
					} catch (Exception e2){
						//何もしない。
					}
				}
				DebugLog.d("Strage_load", "ERROR load :"+e);
				state = WLSTRAGE_STATE_ERROR_LOAD;

				ret = false;
			}
		}
		return ret;
	}

	/**
	 * バッファオーバーフロー確認メソッド 標準で一定以上の場合はエラーステートに変更 エラーの場合はfalse。問題なければtrue 。
	 * @param ip
	 */
	private boolean checkBufferFlow(int ip) {
		boolean ret=true;
		// Example: with a 256-byte buffer and point 252, pushing an int gives 256, which fits;
		// pushing a long gives 260, which fails.
		int resPnt = point + ip; 
		if(resPnt > buff.length){
	    	DebugLog.d("Strage_checkBufferFlow", "ERROR strage buffer over flow");
	    	// Every push and pop runs this before the state check, so an overflow sets ERROR even
	    	// when the call would have been refused anyway. Once the state is ERROR, every later
	    	// push and pop is refused.
	    	state = WLSTRAGE_STATE_ERROR;
	    	ret = false;
    	}
		return ret;
	}
	
	/**
	 * データ記録可能かチェック。記録不可の場合false
	 */
	private boolean checkPushParam(){
		boolean ret = false;
		if(state==WLSTRAGE_STATE_READY){
			ret = true;
		}
		return ret;
	}
	
	/**
	 * データ読込可能かチェック。読込不可の場合はfalse
	 */
	private boolean checkPopParam(){
		boolean ret = false;
		if(state==WLSTRAGE_STATE_STORE){
			ret = true;
		}
		return ret;
	}
	
	/**
     * 指定値をデータバッファに追加
     * (引数)
     * キャッシュデータ
     */
	public void pushLong(long prm){
		final int incPnt = 8;
		if(checkBufferFlow(incPnt) && checkPushParam()){
			// Big-endian, most significant byte first: 0x0102030405060708 is stored as 01 02 03 04
			// 05 06 07 08.
			buff[point+0] = (byte) ((prm >> 56) & 0xff);
			buff[point+1] = (byte) ((prm >> 48) & 0xff);
			buff[point+2] = (byte) ((prm >> 40) & 0xff);
			buff[point+3] = (byte) ((prm >> 32) & 0xff);
			buff[point+4] = (byte) ((prm >> 24) & 0xff);
			buff[point+5] = (byte) ((prm >> 16) & 0xff);
			buff[point+6] = (byte) ((prm >> 8) & 0xff);
			buff[point+7] = (byte) ((prm >> 0) & 0xff);
			point+=incPnt;
		}
		return ;
	}
	
	/**
     * 指定値をデータバッファに追加
     * (引数)
     * キャッシュデータ
     */
	public void pushInt(int prm){
		final int incPnt = 4;
		if(checkBufferFlow(incPnt) && checkPushParam()){
			buff[point+0] = (byte) ((prm >> 24) & 0xff);
			buff[point+1] = (byte) ((prm >> 16) & 0xff);
			buff[point+2] = (byte) ((prm >> 8) & 0xff);
			buff[point+3] = (byte) ((prm >> 0) & 0xff);
			point+=incPnt;
		}
		return ;
	}
	
	/**
     * 指定値をデータバッファに追加
     * (引数)
     * キャッシュデータ
     */
	public void pushShort(short prm){
		final int incPnt = 2;
		if(checkBufferFlow(incPnt) && checkPushParam()){
			buff[point + 0] = (byte) ((prm >> 8) & 0xff);
			buff[point + 1] = (byte) ((prm >> 0) & 0xff);
			point+=incPnt;
		}
		return ;
	}
	
	/**
     * 指定値をデータバッファに追加
     * (引数)
     * キャッシュデータ
     */
	public void pushBoolean(boolean prm){
		byte byteFlag = 0x00;
		if(prm){
			byteFlag = 0x01;
		}
		pushByte(byteFlag);
		return;
	}
	
	/**
     * 指定値をデータバッファに追加
     * (引数)
     * キャッシュデータ
     */
	public void pushByte(byte prm){
		final int incPnt = 1;
		if(checkBufferFlow(incPnt) && checkPushParam()){
			buff[point + 0] = (byte) ((prm >> 0) & 0xff);
			point+=incPnt;
		}
	}
	
	/**
     * 指定値をデータバッファに追加
     * (引数)
     * キャッシュデータ
     */
	public void pushFloat(float prm){
		// Stores the IEEE 754 bit pattern as a 4-byte int, which popFloat turns back with
		// intBitsToFloat.
		int intBit = Float.floatToIntBits(prm);
		pushInt(intBit);
		return ;
	}	
	
	/**
     * 指定値をデータバッファに追加
     * (引数)
     * キャッシュデータ
     */
	public void pushString(String str){
		// getBytes uses the platform default charset, as does popString's String constructor, so
		// both sides must run with the same default.
		byte[] strBuff = str.getBytes();
		pushByteArray(strBuff,strBuff.length);
		final int incPnt = 1;//文字列エンドコード用
		// If the byte copy overflowed, the state is already ERROR, so this check refuses the
		// terminator too.
		if(checkBufferFlow(incPnt) && checkPushParam()){
			buff[point + 0] = WLSTRAGE_STRING_ENDCODE;
			point+=incPnt;
		}
		return ;
	}	
	
	/**
     * 指定値をデータバッファに追加
     * 
     * (引数)
     * @param bAry bAryの全体がスタッグされる。
     */
	public void pushByteArray(byte[] bAry){
		pushByteArray(bAry,bAry.length);
	}	
	
	/**
     * 指定値をデータバッファに追加
     * 
     * (引数)
     * @param bAry bAryの先頭からlength分がスタッグされる。
     * @param length
     */
	public void pushByteArray( byte[] bAry ,int length ){
		int incPnt=length;//呼び出し位置に注意
		if(checkBufferFlow(incPnt) && checkPushParam()){
	    	for(int i=0;i<length;i++){
	    		buff[point+i]=bAry[i];
	    	}
	    	point = point+incPnt;
		}
		return;
	}

	
	/**
	 * 
	 * 
	 * データバッファから指定値を取り出します。
	 */
	public long popLong(){
		long ret = 0;
		int incPnt = 8;//取り出し位置に注意
		if(checkBufferFlow(incPnt) && checkPopParam()){
			// Each byte is masked with 0xff before widening so a negative byte does not fill the
			// upper bits with ones.
			ret =( ((long)(buff[point+0]&0xff)) << 56 );
			ret |=( ((long)(buff[point+1]&0xff)) << 48 );
			ret |=( ((long)(buff[point+2]&0xff)) << 40 );
			ret |=( ((long)(buff[point+3]&0xff)) << 32 );
			ret |=( ((long)(buff[point+4]&0xff)) << 24 );
			ret |=( ((long)(buff[point+5]&0xff)) << 16 );
			ret |=( ((long)(buff[point+6]&0xff)) << 8 );
			ret |=( ((long)(buff[point+7]&0xff)) << 0 );
			point+=incPnt;
		}
		return ret;
	}

	/**
	 * 
	 * 
	 * データバッファから指定値を取り出します。
	 */
	public int popInt(){
		int ret = 0;
		int incPnt = 4;//取り出し位置に注意
		if(checkBufferFlow(incPnt) && checkPopParam()){
			ret = ((buff[point + 0] & 0xff) << 24);
			ret |= ((buff[point + 1] & 0xff) << 16);
			ret |= ((buff[point + 2] & 0xff) << 8);
			ret |= ((buff[point + 3] & 0xff) << 0);
			point += incPnt;
		}
		return ret;
	}
	
	/**
	 * 
	 * 
	 * データバッファから指定値を取り出します。
	 */
	public short popShort(){
		short ret = 0;
		final int incPnt = 2;
		if(checkBufferFlow(incPnt) && checkPopParam()){
			ret = (short) ((short)(buff[point + 0] & 0xff) << 8);
			ret |= (short) ((short)(buff[point + 1] & 0xff) << 0);
			point += incPnt;
		}
		return ret;
	}
	
	/**
	 * 
	 * 
	 * データバッファから指定値を取り出します。
	 */
	public boolean popBoolean(){
		boolean ret = false;

		// Only 0x01 reads as true; any other byte, including the 0 from a refused popByte, gives
		// false.
		if(popByte() == 0x01){
			ret = true;
		}
		else{
			ret = false;
		}
		return ret;
	}
	
	/**
	 * 
	 * 
	 * データバッファから指定値を取り出します。
	 */
	public byte popByte(){
		byte ret = 0;
		final int incPnt = 1;//取り出し位置に注意
		if(checkBufferFlow(incPnt) && checkPopParam()){
			ret =  (byte)((buff[point + 0]&0xff) << 0);
			point+=incPnt;
		}
		return ret;
	}
	
	/**
	 * 
	 * 
	 * データバッファから指定値を取り出します。
	 */
	public float popFloat(){
		float ret=0;
		ret=Float.intBitsToFloat(popInt());
		return ret;
	}
	
	/**
	 * 
	 * 
	 * データバッファから指定値を取り出します。
	 */
	public String popString(){
		String ret=null;
		int strlen = 0;
		boolean endHit = false; //終端ヒットフラグ
		// Searches from point to the end of the whole buffer for the first terminator; this scan
		// ignores the state.
		for(int i=point;i<buff.length;i++){
			if(buff[i]==WLSTRAGE_STRING_ENDCODE){
				// Example: bytes 'A','B',0 at point 10 give i = 12, strlen = 2 and an advance of 3
				// that skips the terminator.
				strlen = i - point;
				endHit = true;
				break;
			}
		}
		
		if(endHit){
			//endcodeを飛ばすため+1
			int incPnt = strlen+1;//取り出し位置に注意
			if(checkBufferFlow(incPnt) && checkPopParam()){
				ret = new String(buff,point,strlen);
				point+=incPnt;
			}
		}
		else{
			//エンド文字列ヒットなし
			DebugLog.e("Strage_popString","ERROR strage string end error");
	    	// A missing terminator sets ERROR, which stops all later pops.
	    	state = WLSTRAGE_STATE_ERROR;
		}
		return ret;
	}
	
	/**
	 * 
	 * 
	 * データバッファから指定値を取り出します。
	 * 
	 * @param bAry bAryの全体にスタッグされる。
	 * @return 成功成否
	 */
	public boolean popByteArray(byte[] bAry){
		return popByteArray(bAry,bAry.length);
	}
	
	/**
	 *
	 * 
	 * データバッファから指定値を取り出します。
	 * 
	 * @param bAry bAryの先頭からlength分を取り出す
	 * @param length
	 * @return 成功成否
	 */
	public boolean popByteArray(byte[] bAry,int length){
		boolean ret = false;
		int incPnt = length;//取り出し位置に注意
		// On refusal bAry is left untouched and point does not move.
		if(checkBufferFlow(incPnt) && checkPopParam()){
	    	for(int i=0;i<length;i++){
	    		bAry[i] = buff[point+i];
	    	}
	    	point = point+incPnt;
	    	ret = true;
		}
		else{
			return ret;
		}
		return ret;
	}
	
	/**
	 * テスト用途のためのバッファポイント初期化
	 */
	public void testClearPoint(){
		// Moves the cursor to 0 without changing the state, so data in STORE can be popped again
		// from the start.
		point = 0;
	}

}
