/*
 * Runs HTTP GET or POST downloads on one background thread, driven by a static status state
 * machine. The caller calls init, then start to spawn the polling loop, then connect to queue a
 * request. It then polls isConnecting, isError or isTimeout until the status reaches
 * STATUS_COMMUNICATE_OK or STATUS_COMMUNICATE_ERR, reads targetData or getTargetData, and calls
 * release to return to WAIT. All state is static and shared between the caller's thread and run;
 * only status and m_exit are volatile. Each loop pass does one step, reads at most READ_SIZE bytes
 * into a buffer sized from Content-Length, updates a running checksum, and sleeps SLEEP_TIME ms.
 */
package jp.co.bririnix.android.connect.net;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.bririnix.android.connect.DebugLog;

/**
 * ネット接続管理(スレッド)
 *
 */
public class NetManager implements Runnable {
    
    /**
     * RECEIVETYPE_CMD is the only type handled differently: release keeps its buffer in
     * targetDataWork, and the run loop reuses that buffer for the next CMD response.
     */
    public static final int RECEIVETYPE_FILE = 0;			// データ読み込み
    public static final int RECEIVETYPE_CMD = 1;			// コマンド受信
    public static final int RECEIVETYPE_JSON = 2;			// JSON受信

    public static final int RECEIVETYPE_MAX = 3;

    public static final int METHOD_GET = 0;					// GETタイプ
    public static final int METHOD_POST = 1;				// POSTタイプ

    /**
     * POST_NOMAL writes the postData bytes as the raw body. The other three types write
     * strPostData as form-urlencoded text, which only the string overload of connect sets.
     */
    public static final int POST_NOMAL		= 0;			// 通常
    public static final int POST_MBGA_DIARY = 1;			// mbgaの日記投稿用
    public static final int POST_MF			= 2;
    public static final int POST_PHP		= 3;			// PHP連携用
    
    // エラーコード
    public static final int ERROR_NOERROR = 0;				// エラーなし
    /**
     * In run, ERROR_IO0 means opening the connection failed, ERROR_IO4 writing the body, ERROR_IO6
     * the GET connect, ERROR_IO10 getting the input stream, and ERROR_IO9 a status other than 200;
     * ERROR_UNKNOWN0 covers any other exception. isTimeout sets ERROR_TIMEOUT.
     */
    public static final int ERROR_HTTP = 1;					// httpエラー
    public static final int ERROR_ABORT = 2;				// 中断
    public static final int ERROR_TIMEOUT = 3;				// タイムアウト
    public static final int ERROR_AREA = 4;					// メモリ確保に失敗
    public static final int ERROR_CONTENTLENGTH = 5;		// コンテントサイズ不正
    public static final int ERROR_RESOURCE = 6;				// リソースエラー

    public static final int ERROR_IO0 = 7;					// io エラー
    public static final int ERROR_IO1 = 8;					// io エラー
    public static final int ERROR_IO2 = 9;					// io エラー
    public static final int ERROR_IO3 = 10;					// io エラー
    public static final int ERROR_IO4 = 11;					// io エラー
    public static final int ERROR_IO5 = 12;					// io エラー
    public static final int ERROR_IO6 = 13;					// io エラー
    public static final int ERROR_IO7 = 14;					// io エラー
    public static final int ERROR_IO8 = 15;					// io エラー
    public static final int ERROR_IO9 = 16;					// io エラー
    public static final int ERROR_IO10 = 17;				// io エラー
    
    public static final int ERROR_SECURITY = 18;			// セキュリティエラー
    public static final int ERROR_RECONNECT = 19;			// 再接続を促す
    public static final int ERROR_UNKNOWN0 = 20;			// 不明なエラー
    public static final int ERROR_UNKNOWN1 = 21;			// 不明なエラー
    public static final int ERROR_UNKNOWN2 = 22;			// 不明なエラー
    public static final int ERROR_UNKNOWN3 = 23;			// 不明なエラー
    public static final int ERROR_UNKNOWN4 = 24;			// 不明なエラー
    public static final int ERROR_UNKNOWN5 = 25;			// 不明なエラー
    public static final int ERROR_NOTFOUND = 26;			// 404エラー
    
    public static final int ERROR_MAX = 30;

    
    /**
     * Lifecycle: WAIT, then START (set by connect), then BEGINNING (run stamps connectTime), then
     * COMMUNICATING (headers accepted, body being read), then OK or ERR. stop and release return
     * to WAIT, and a short-body retry goes back to START.
     */
    public static final int STATUS_COMMUNICATE_WAIT = 0;
    public static final int STATUS_COMMUNICATE_START = 1;
    public static final int STATUS_COMMUNICATE_BEGINNING = 2;
    public static final int STATUS_COMMUNICATING = 3;
    public static final int STATUS_COMMUNICATE_OK = 4;
    public static final int STATUS_COMMUNICATE_ERR = 5;
    public static final int STATUS_COMMUNICATE_MAX = 100;

    /**
     * Milliseconds compared against getConnectingTime by isTimeout. It is separate from the 25000
     * ms connect timeout set on the connection itself.
     */
    public static final int TIMEOUT = 30000;

    /**
     * Caps the bytes read per loop pass. Since each pass also sleeps 100 ms, a 100000-byte body
     * needs at least four passes.
     */
    private static final int READ_SIZE = 32768;
    private static final int SLEEP_TIME = 100;

    /**
     * retryCount is decremented before it is tested, so a value of 3 allows at most three attempts
     * in all: 3 to 2 retries, 2 to 1 retries, and 1 to 0 fails.
     */
    private static final int RETRY_MAX = 3;

    /* Encode */
    public static final int ENCODE_ID_UTF8 = 0;
    /**
     * Indexed by the ENCODE_ID_ values. Only index 0 exists, so any other id passed to the setters
     * makes the getters index past the end.
     */
    public static final String[] ENCODE_STRING = {
    	"UTF-8",	/* ENCODE_ID_UTF8 */
    }; 
    
    /**
     * The Runnable given to the worker thread. It is created only by init, so start must come
     * after init.
     */
    private static NetManager instance;
    /**
     * Volatile so that the run loop sees the value set by dispose and leaves after its current
     * pass.
     */
    private static volatile boolean m_exit;
    public static int targetSize;
    public static int readBytes;
    /**
     * Written both by the caller's thread (connect, stop, setError) and by run, so it is volatile.
     * Fields set before it is assigned become visible to the other thread through it.
     */
    public static volatile int status;
    public static int errorCode;
    public static int responseCode;
    /**
     * Running 24-bit register fed by calcCheckSum. It is reset to 0 each time response headers are
     * accepted.
     */
    private static int checkSum;
    /**
     * Stamped on START, then restamped after the request is sent. getConnectingTime measures from
     * it.
     */
    public static long connectTime;
    public static long connectTimeCMD;
    public static long connectTimeFILE;
    public static int receiveType = RECEIVETYPE_FILE;
    private static HttpURLConnection con;
    private static InputStream inStream;
    public static byte[] targetData;
    /**
     * Buffer kept from the last CMD response by release, so the next CMD download can avoid a new
     * allocation.
     */
    public static byte[] targetDataWork;
    private static Thread thread;
    public static String urlStr;
    private static int methodType;
    private static String strPostData;
    private static byte[] postData;
    private static int postType;
    private static int retryCount;
    public static JSONParam mJsonParam;

    private static int response_encode_id = ENCODE_ID_UTF8;	/* response data decode id */
    private static int send_encode_id = ENCODE_ID_UTF8;		/* send data encode id */
    
    /**
     * Must run before start. It does not clear m_exit, targetData or targetDataWork.
     */
    public static void init() {
        instance = new NetManager();
        targetSize = 0;
        readBytes = 0;
        status = STATUS_COMMUNICATE_WAIT;
        errorCode = ERROR_NOERROR;
        responseCode = HttpURLConnection.HTTP_OK;
        connectTime = 0;
		connectTimeCMD = 0;
		connectTimeFILE = 0;
        thread = null;
        mJsonParam = null ;
        response_encode_id = ENCODE_ID_UTF8;
        send_encode_id = ENCODE_ID_UTF8;
    }

    private NetManager() {
    }

    /**
     * Only flags the loop to end after its current pass and sleep; it does not close an open
     * connection.
     */
    public static void dispose() {
		m_exit = true;
		instance = null;
		thread = null;
    }  
    
    public static void start() {
        m_exit = false;
        thread = new Thread(instance);
        thread.start();
    }    
    
    /** 通信のステータスを取得 */
    public static int getStatus() {
        return status;
    }
    
    /** 通信エラーコードをセット
     *  @param	errorCode	指定のエラーコードをセット
     */
    public static void setError(int errorCode) {
        // Forces the ERR status, so isError becomes true and isConnecting false for pollers.
        status = STATUS_COMMUNICATE_ERR;
        NetManager.errorCode = errorCode;
        DebugLog.e("NetManger", "setError() errorCode = " + NetManager.errorCode);
    }

    /** 通信エラーコードを取得 */
    public static int getError() {
        return errorCode;
    }

    /** 最後に実行した処理のレスポンスコードを取得 */
    public static int getResponseCode() {
        return responseCode;
    }

    /** 受信タイプを取得 */
    public static int getReceiveType() {
        return receiveType;
    }

    /**
     * For each byte, the byte is ORed into the low 8 bits, which are always zero at that point,
     * and the register is shifted left 8 times. Whenever bit 24 becomes set, the register is XORed
     * with a constant that also has bit 24, which clears it again, so the register stays under 24
     * bits.
     */
    private void calcCheckSum(byte[] data, int ofs, int len) {
        for (int i = ofs; i < ofs + len; i++) {
            checkSum |= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                checkSum <<= 1;
                if ((checkSum & 0x1000000) != 0) {
                    checkSum ^= 0x1102100;
                }
            }
        }
    }
    
    /** ネット接続で受け取ったデータのチェックサム値取得 */
    public static int getCheckSum() {
        // After every whole byte the low 8 bits are zero, so shifting by 8 and masking leaves the
        // 16 meaningful bits.
        return ((checkSum >> 8) & 0xFFFF);
    }

    /** 接続中かどうか判定
     * @return boolean 接続中(ダウンロード中)の場合はtrueを返す */
    public static boolean isConnecting() {
        // Counts START and BEGINNING as connecting too, so a freshly queued request already
        // reports true.
        return ((status == STATUS_COMMUNICATING) 
                || (status == STATUS_COMMUNICATE_START) 
                || (status == STATUS_COMMUNICATE_BEGINNING));
    }

    /** 待機中かどうか判定
     * @return boolean 待機中の場合はtrueを返す */
    public static boolean isWaiting() {
        return (status == STATUS_COMMUNICATE_WAIT);
    }

    /** 受信中かどうか判定
     * @return boolean 接続してデータを受信中の場合はtrueを返す */
    public static boolean isConnected() {
        return (status == STATUS_COMMUNICATING);
    }

    /** エラー発生をチェック
     * @return 不具合あればtrue
     */
    public static boolean isError() {
        return (status == STATUS_COMMUNICATE_ERR);
    }

    /** 接続経過時間よりタイムアウトチェック
     * タイムアウトしていればERROR_TIMEOUTをセットする
     * @return タイムアウトしていればtrue
     */
    public static boolean isTimeout() {
        // The run loop never checks the timeout, so the caller must poll this. stop runs first and
        // sets WAIT, then setError sets ERR; in the reverse order the final status would be WAIT.
        boolean ret = false;
        if (getConnectingTime() > TIMEOUT) {
            stop();
            setError(ERROR_TIMEOUT);
            ret = true;
        }
        return ret;
    }

    /** 通信接続*/
    public static boolean connect(String url, int methodType, String strPostData, int requestType, int posttype) {
        // Delegates with a null byte body and retries enabled. postType is assigned afterwards
        // because the delegate resets it to POST_NOMAL. On refusal, the string fields are left
        // untouched.
        if (!connect(url, methodType, null, requestType)) {
            return false;
        }
        NetManager.strPostData = strPostData;
        NetManager.postType = posttype;
        return true;
    }

    /** 通信接続*/
    public static boolean connect(String url, int methodType, byte[] postData, int requestType) {
        return connect(url, methodType, postData, requestType, true);
    }



    /** 通信接続*/
    public static boolean connect(String url, int methodType, byte[] postData, int requestType, boolean retryFlag) {
        // The request is accepted only when the status is WAIT, so a finished OK or ERR result
        // must be released or stopped first.
        boolean ret = true;        
   	
        if (methodType == METHOD_GET) {
            DebugLog.d("NetManager", "connect Get :" + url);
        }
        if (methodType == METHOD_POST) {
            DebugLog.d("NetManager", "connect Post:" + url);
        }

        // This case is OK or ERR: a previous result was never released. It only logs, and the
        // request is then refused below.
        if (!isConnecting() && !isWaiting()) {
			/* 接続中なのに接続しようとする */
			DebugLog.e("NetManager", "************************");
			DebugLog.e("NetManager", "not release NetManager!!!:" + status);
			DebugLog.e("NetManager", "url:" + url);
			DebugLog.e("NetManager", "************************");
        }

        if (!isWaiting()) {
            ret = false;
			/* 通信中なのに接続しようとする */
			DebugLog.e("NetManager", "now communicating NetManager::connect()");
			DebugLog.e("NetManager", "req url:" + url);
			DebugLog.e("NetManager", "now url:" + urlStr);
        } else {
            // All parameters are written before status becomes START, because run reads them only
            // after it sees START.
            NetManager.urlStr = url;
            NetManager.methodType = methodType;
        	NetManager.postType = POST_NOMAL;
            NetManager.postData = postData;
            status = STATUS_COMMUNICATE_START;
            receiveType = requestType;
            
            if (retryFlag) {
                retryCount = RETRY_MAX;
            } else {
                retryCount = 0;
            }

            DebugLog.d("NetManager", "status connect check -> " + status);
        }

        return ret;
    }

    /**
     * Stream and connection are closed in separate try blocks, so a failure closing the stream
     * still disconnects the connection.
     */
    private static void disconnect() {
        try {
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
        } catch(Exception e) {
            DebugLog.e("NetManager", "disscnnect:0: " + e);
        }
        try {
            if (con != null) {
                con.disconnect();
                con = null;
            }
            System.gc();
        } catch(Exception e) {
            DebugLog.e("NetManager", "disconnect:1: " + e);
        }
    }

    public static void stop() {
        disconnect();
        DebugLog.d("NetManager", "stop!!!!!!!!!!!!!!!!!!!!!!!!!!");
		status = STATUS_COMMUNICATE_WAIT;
    }

	/**
	 * Keeps a CMD response buffer in targetDataWork for reuse, then clears the result fields so
	 * that connect will accept a new request.
	 */
	public static void release() {
		stop();
        if (receiveType == RECEIVETYPE_CMD) {
            targetDataWork = targetData;
        }
        targetData = null;
        readBytes = 0;
        targetSize = 0;
        errorCode = ERROR_NOERROR;
        responseCode = HttpURLConnection.HTTP_OK;
        receiveType = RECEIVETYPE_FILE;
        System.gc();
	}

    /**
     * Returns 0 outside BEGINNING and COMMUNICATING, so isTimeout can only fire during those
     * states. For example, 30001 ms after connectTime was last set, isTimeout reports true.
     */
    public static long getConnectingTime() {
        return ((status == STATUS_COMMUNICATING || status == STATUS_COMMUNICATE_BEGINNING)
                ? SystemClock.uptimeMillis() - connectTime :  0);
    }

    /**
     * Each pass performs one state step and then sleeps. A START pass only stamps the time, so the
     * connection opens on the following pass.
     */
    public void run() {
        while (m_exit == false) {
            try {
                if (status == STATUS_COMMUNICATE_START) {
                    connectTime = SystemClock.uptimeMillis();
                    status = STATUS_COMMUNICATE_BEGINNING;
                } else if (status == STATUS_COMMUNICATE_BEGINNING) {
	                    // A malformed URL throws here, outside the inner try, and ends in the
	                    // outer catch as ERROR_UNKNOWN0.
	                    URL url = new URL(urlStr);
	    	            try {
		                	con = (HttpURLConnection)url.openConnection();
		    	            con.setConnectTimeout(25000);
		            		con.setDoInput(true);
	    	            } catch (IOException e) {
		            		setError(ERROR_IO0);
		            		// continue skips the sleep, but the status is now ERR, so the next
		            		// pass does no work and then sleeps.
		            		continue;
		           		}
	    	            // connect接続
	    	            
	    	            if (methodType == METHOD_POST) {
	    	                con.setDoOutput(true);
	    	                con.setRequestMethod("POST");
                	        con.setRequestProperty("Accept-Encoding", "identity");
	    	                // A POST_NOMAL request with null postData sends no body.
	    	                if (postType == POST_NOMAL) {
		    		            if (postData != null) {
		    		            	try {
			    		                OutputStream outStream = con.getOutputStream();
			    		                outStream.write(postData);
			    		                outStream.close();
		    		            	} catch (IOException e) {
					            		disconnect();
					            		setError(ERROR_IO4);
					            		continue;
					           		}

		    		            }
	    	                } else if (postType == POST_MBGA_DIARY ||
			    	                	postType == POST_MF ||
			    	                	postType == POST_PHP) {
		    		                OutputStreamWriter out = null;
		    		            	try {
			    		                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			    		                OutputStream outStream = con.getOutputStream();
			    		                out = new OutputStreamWriter(outStream);
			    		                // The writer uses the platform default charset rather than
			    		                // send_encode_id. A null strPostData throws here and ends
			    		                // as ERROR_UNKNOWN0.
			    		                out.write(strPostData, 0, strPostData.length());
			    		                out.flush();
		    		            	} catch (IOException e) {
					            		disconnect();
					            		setError(ERROR_IO4);
					            		continue;
					           		} finally {
			    		                if (out != null) {
				    		                try {
						                        out.close();
				    		                } catch (IOException e2) {
				    		                }
			    		                }
		    		            	}
		    		        }
	    	            }
	    	            // A POST needs no explicit connect, because getOutputStream or
	    	            // getInputStream opens the connection implicitly.
	    	            if (methodType == METHOD_GET) {
		    	            try {
			                	con.setRequestMethod("GET");
                                con.setRequestProperty("Accept-Encoding", "identity");
		                	    con.connect();
		                	} catch (Exception e) {
			            		disconnect();
			            		setError(ERROR_IO6);
			            		continue;
			            	}
	    	            }

		            	// Restarts the timeout clock once the request is out, so only time spent
		            	// waiting for and reading the response counts.
		            	connectTime = SystemClock.uptimeMillis();
		            	
						if (receiveType == RECEIVETYPE_CMD) {
							connectTimeCMD = connectTime;
						} else {
							connectTimeFILE = connectTime;
						}
		
	    	            try {
			            	// For error statuses, HttpURLConnection typically throws from
			            	// getInputStream, so those usually end as ERROR_IO10 rather than
			            	// ERROR_IO9.
			            	inStream = con.getInputStream();
		                } catch (IOException e) {
		            		disconnect();
		            		setError(ERROR_IO10);
		            		continue;
		           		}

						responseCode = con.getResponseCode();
		                if (responseCode != HttpURLConnection.HTTP_OK) {
		                	DebugLog.e("NetManager", "net connect err: response code: " + responseCode);
		                	// The switch has only a default case, so any status other than 200
		                	// (for example 204) becomes ERROR_IO9. responseCode keeps the value
		                	// for getResponseCode.
		                	switch (responseCode) {
                            default:
                                disconnect();
                                setError(ERROR_IO9);
                                continue;
                		}
	                }
	    		    
	    		    // This is -1 when no Content-Length is sent, which gives ERROR_CONTENTLENGTH.
	    		    // That branch does not disconnect, so the connection stays open until stop or
	    		    // release.
	    		    targetSize = con.getContentLength();
	    		    if (targetSize < 0) {
	        			DebugLog.e("NetManager", "net connect err: illegal content-length:" + targetSize);
	        			setError(NetManager.ERROR_CONTENTLENGTH);
	        			continue;
		            }
		    		
		            // A zero-length body leaves targetData null. A CMD response reuses
		            // targetDataWork when it is big enough: a 4096-byte old buffer serves a
		            // 1000-byte reply, while a 5000-byte reply drops it and allocates. A reused
		            // buffer may be longer than targetSize, so readers must bound reads by
		            // targetSize.
		            targetData = null;
                    if (targetSize > 0) {
                        if ((receiveType == RECEIVETYPE_CMD) && (targetDataWork != null)) {
                            if (targetDataWork.length < targetSize) {
                                targetDataWork = null;
                                System.gc();
                            }
                            targetData = targetDataWork;
                        }
                        if (targetData == null) {
                            targetData = new byte[targetSize];
                        }
                    }
	
		            errorCode = ERROR_NOERROR;
                    readBytes = 0;
                    checkSum = 0;
                    
                    status = STATUS_COMMUNICATING;
                } else if (status == STATUS_COMMUNICATING) {
                    boolean _break = false;
                    // Remaining bytes capped at READ_SIZE. For example, targetSize 50000 with
                    // readBytes 32768 gives 17232.
                    int size = targetSize - readBytes;
                    if (size > READ_SIZE) {
                        size = READ_SIZE;
                    }
                    // A zero-length body is drained one byte at a time until -1. readBytes stays
                    // 0, matching targetSize, so the download ends OK without any checksum update.
                    if (targetSize == 0) {
                        int ret_read = inStream.read();
                        if (ret_read == -1) {
                            _break = true;
                        }
                    } else {
                        // Once the buffer is full, size is 0 and read returns 0. One extra byte is
                        // then probed: -1 means the stream ended cleanly, while any byte means the
                        // server sent more than Content-Length, which throws.
                        int ret_read = inStream.read(targetData, readBytes, size);
						if ((ret_read == 0) && (targetSize == readBytes))
						{
							ret_read = inStream.read();
							if (0 <= ret_read)
							{
								DebugLog.e("NetManager", "run() : readBytes = " + readBytes);
								DebugLog.e("NetManager", "run() : readSize = " + size);
								DebugLog.e("NetManager", "run() : ret_read = " + ret_read);
								DebugLog.e("NetManager", "run() : targetSize = " + targetSize);
								if (targetData != null)
								{
									DebugLog.e("NetManager", "run() : targetData.length = " + targetData.length);
									DebugLog.e("NetManager", "run() : data = " + getTargetData());
								}
								throw new Exception("overflow readsize");
							}
						}
                        if (ret_read < 0) {// 終了
                            _break = true;
                        } else {
                            calcCheckSum(targetData, readBytes, ret_read);
                            readBytes += ret_read;
                        }
                    }
                    
                    if (_break == true) {
                        disconnect();
                        DebugLog.i("NetManager", "download ok type:" + receiveType + "] size:0x" + Integer.toHexString(readBytes) + "/" + Integer.toHexString(targetSize) + ",checksum:0x" + Integer.toHexString(getCheckSum()));
                        // The stream ended short of Content-Length. A retry restarts from START
                        // with a new connection and a fresh buffer; otherwise the thrown exception
                        // becomes ERROR_UNKNOWN0.
                        if (readBytes != targetSize) {
                            boolean retry = true;
                            DebugLog.e("NetManager", "different size");
                            retryCount--;
                            if (retryCount <= 0) {
                                retry = false;
                            }
                            if (retry) {
                                status = STATUS_COMMUNICATE_START;
                                DebugLog.e("NetManager", "net communicating: retry[" + retryCount + "]");
                            } else {
                                throw new Exception("different size");
                            }
                        } else {
                            status = NetManager.STATUS_COMMUNICATE_OK;
                        }
                    }
                }
            } catch (Exception e) {
                disconnect();
                setError(ERROR_UNKNOWN0);
                DebugLog.e("NetManager", "run() error:" + e.toString());
                
				// After an exception, getResponseCode reports 200, so callers must use isError or
				// getError to detect this failure.
				responseCode = HttpURLConnection.HTTP_OK;			// ダミーとして成功にする

            }
            // An interrupt stops any transfer and returns to WAIT, but the loop keeps running
            // until m_exit is set.
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                NetManager.stop();
            }
        }
    }
    /** 受信したデータを文字列として取得
     * @return 受信したデータ
     */
	public static String getTargetData() {
		// Decodes the first targetSize bytes with the charset from getResponseParamEncode. When
		// targetData is null (zero-length body or after release), the exception is caught and null
		// is returned.
		String ret = null;
		try {
			ret = new String(targetData, 0, targetSize, getResponseParamEncode());
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return ret;
	}

	public static boolean isStart()
	{
		boolean ret = false;
		// True from start until dispose; it does not show whether the thread is still alive.
		if(thread != null)
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * set response data encode
	 * @param enc_id ENCODE_ID_XXXX
	 */
	public static void setResponseParamEncode( int enc_id ) {
		response_encode_id = enc_id;
	}
	
	/*
	 * get response convert param encode
	 * 
	 * @return encode_string
	 */
	public static String getResponseParamEncode()
	{
		return ENCODE_STRING[send_encode_id];
	}
	
	/**
	 * set send data encode
	 * @param enc_id ENCODE_ID_XXXX
	 */
	public static void setSendParamEncode( int enc_id ) {
		send_encode_id = enc_id;
	}
	
	/**
	 * get send data encode
	 * @return ENCODE_STRING
	 */
	public static String getSendParamEncode()
	{
		return ENCODE_STRING[send_encode_id];
	}
}
