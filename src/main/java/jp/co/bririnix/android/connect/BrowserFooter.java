/*
 * Builds and maintains a six-button link footer for a browser activity, with each button
 * optionally carrying a badge. httpConnection posts the current page URL, the session id, the
 * maximum character level and the login count to a footer endpoint. It then decodes the Base64
 * JSON reply in json2linkUrl into the shared iconLinkURL, iconLinkImg and iconLinkMark arrays, and
 * setFooter/setIconLinkButton redraw the buttons and badges from those arrays. setCookie writes a
 * webfoot flag cookie for the page and lets ConnectSessionIdManager capture the session id from
 * the page's cookies. onClick loads a tapped button's URL back through the activity.
 */
package jp.co.bririnix.android.connect;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.bririnix.android.connect.iconlink.IconLinkButton;
import jp.co.bririnix.android.connect.net.HttpHandler;
import jp.co.bririnix.android.connect.net.HttpTask;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.util.Base64;

import org.json.JSONObject;

class BrowserFooter implements View.OnClickListener {
	
	/**
	 * Makes setCookie send webfoot=0 when set; nothing in this class sets it to true.
	 */
	private boolean 		isNoneLinkURL;
	
	private BrowserActivity activity;
	
	/**
	 * The last URL passed to httpConnection.
	 */
	private String			currentURL;
	/**
	 * Seven entries once a reply has been parsed: index 0 holds "def" and indexes 1 to 6 map to
	 * buttons 1 to 6. It stays null until the first reply that parses.
	 */
	private String[]		iconLinkURL;
	/**
	 * Copied from iconLinkImg in the constructor and not read anywhere else in this class.
	 */
	private int[]			pastIconLinkImg;
	/**
	 * Image codes for each button: either 0 to 8, or 101 and up, which setIconLinkButton reduces
	 * by 100.
	 */
	private int[]			iconLinkImg;
	/**
	 * Badge code for each button: 0 means none, 1 to 99 is a number, and values with bit 0x8000
	 * set are special marks.
	 */
	private int[]			iconLinkMark;
	private static int		FOOTER_MAX = 6;
	/**
	 * Value sent as the webfoot cookie: 1 shows the footer and 0 hides it.
	 */
	private int 			webJsOff;
	/**
	 * Counts failed posts so that httpConnection retries only once.
	 */
	private int 			connectionFailedCount;
	
	private static final int FOOTER_MARK_NONE				= 0;
	/**
	 * The flag bit that separates special marks from numeric badges; the low bits choose the mark.
	 */
	private static final int FOOTER_MARK_MASK_SPECIAL		= 0x8000;
	private static final int FOOTER_MARK_SP_EXCLAMATION 	= (FOOTER_MARK_MASK_SPECIAL) | 0x00;
	private static final int FOOTER_MARK_SP_NEW 			= (FOOTER_MARK_MASK_SPECIAL) | 0x01;
	private static final int FOOTER_MARK_SP_EVENT 			= (FOOTER_MARK_MASK_SPECIAL) | 0x02;
	private static final int FOOTER_MARK_SP_UPDATE 			= (FOOTER_MARK_MASK_SPECIAL) | 0x03;
	private static final int FOOTER_MARK_SP_FEVER 			= (FOOTER_MARK_MASK_SPECIAL) | 0x04;
	private static final int FOOTER_MARK_NUMBER_MIN 		= 1;
	private static final int FOOTER_MARK_NUMBER_MAX 		= 99;

	/**
	 * Row indexes into the imgIDList table in setIconLinkButton.
	 */
	private static final int FOOTER_IMG_ERROR		= 0;
	private static final int FOOTER_IMG_GAME		= 1;
	private static final int FOOTER_IMG_MYPAGE		= 2;
	private static final int FOOTER_IMG_SHOP		= 3;
	private static final int FOOTER_IMG_GATCHA		= 4;
	private static final int FOOTER_IMG_COLLECTION	= 5;
	private static final int FOOTER_IMG_DIARY		= 6;
	private static final int FOOTER_IMG_DUMMY		= 7;
	
    public BrowserFooter(BrowserActivity activ) {
		activity = activ;

		// Before any reply arrives, the buttons default to game, mypage, shop, gatcha, collection
		// and diary images with no badges.
		if(ProjectConfig.ENABLE_APPLICATION_FOOTER){
			webJsOff = 1;
		} else {
			webJsOff = 0;
	    }
	
		iconLinkURL = null;
	
		iconLinkImg = new int[FOOTER_MAX];
		iconLinkImg[0] = FOOTER_IMG_GAME;
		iconLinkImg[1] = FOOTER_IMG_MYPAGE;
		iconLinkImg[2] = FOOTER_IMG_SHOP;
		iconLinkImg[3] = FOOTER_IMG_GATCHA;
		iconLinkImg[4] = FOOTER_IMG_COLLECTION;
		iconLinkImg[5] = FOOTER_IMG_DIARY;
	
		pastIconLinkImg = new int[FOOTER_MAX];
		iconLinkMark = new int[FOOTER_MAX];
		for(int i = 0; i < FOOTER_MAX; i++ ) {
			pastIconLinkImg[i] = iconLinkImg[i];
			iconLinkMark[i] = FOOTER_MARK_NONE;
		}
	
		isNoneLinkURL = false;
	    
		currentURL = null;
		
		connectionFailedCount = 0;
    }

	/**
	 * An index past the end of iconLinkURL yields a null URL and so false.
	 */
	private boolean isLinkURL(int inLinkUrlNum) {
		
		String linkURL = null;
		
		if( iconLinkURL == null ) {
			return false;
		} else {
			final int listCount = iconLinkURL.length;
			if( inLinkUrlNum < listCount ) {
				 linkURL = iconLinkURL[inLinkUrlNum];
			}
		}
		return isLinkURL(linkURL);
	}
	
	/**
	 * Treats null, empty, "null" and "NULL" as no link, so a JSON null sent as text also disables
	 * the button.
	 */
	private boolean isLinkURL(String linkURL) {
		boolean isEnable;
		if( linkURL == null ) {
			isEnable = false;
		} else if( linkURL.equals("") ) {
			isEnable = false;
		} else if( linkURL.equals("null") ) {
			isEnable = false;
		} else if( linkURL.equals("NULL") ) {
			isEnable = false;
		} else {
			isEnable = true;
		}
		return isEnable;
	}

    /* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
    public void onClick(View view) {
    	
    	DebugLog.d("Footer","●onClick");
    
        // Only taps on an IconLinkButton that is enabled and has a usable URL reach the activity.
        if( view instanceof IconLinkButton ){
            IconLinkButton iconLink = (IconLinkButton)view;
            if( iconLink.isEnable ){
            	if( isLinkURL(iconLink.linkURL) ){
		        	DebugLog.d("Footer","ClickURL=" + iconLink.linkURL);
		        	activity.loadUrlWithConnectAppId(iconLink.linkURL);
            	}
        	}
    	}
    }
    
    /**
     * Fades from fully opaque to transparent over 1000 ms and restarts 15 more times, so it blinks
     * for about 16 seconds.
     */
    private void startFlashingAnimation(ImageView view){
    	final Animation anim = new AlphaAnimation(1.0f, 0.0f);
    	anim.setDuration(1000);
    	anim.setFillBefore(true);
    	anim.setRepeatMode(Animation.RESTART);
    	anim.setRepeatCount(15);
    	view.startAnimation(anim);
    }
    /**
     * An alpha of 1.0 to 1.0 replaces any running blink, so a badge that had blinked stops.
     */
    private void startNoneAnimation(ImageView view){
    	final Animation anim = new AlphaAnimation(1.0f, 1.0f);
    	view.startAnimation(anim);
    }
	/**
	 * badgeID holds three views: base image, ones digit and tens digit. All three are hidden
	 * first, so a code that is not handled leaves the badge blank.
	 */
	private void setBadge(int[] badgeID, int inMarkNum) {
		int ones = 0;
		int tens = 0;
		
		final ImageView badgeBase = (ImageView)activity.findViewById(badgeID[0]);
		final ImageView badgeOnes = (ImageView)activity.findViewById(badgeID[1]);
		final ImageView badgeTens = (ImageView)activity.findViewById(badgeID[2]);
		
		badgeBase.setPadding(0,  1,  1, 0);
		badgeOnes.setPadding(0,  1,  1, 0);
		badgeTens.setPadding(0,  1,  1, 0);
		badgeBase.setVisibility(View.GONE );
		badgeOnes.setVisibility(View.GONE );
		badgeTens.setVisibility(View.GONE );
		
		// Example: 0x8001 shows the NEW image, 5 shows the single-digit base with 5, and 100 or
		// any negative number draws nothing.
		if(inMarkNum == FOOTER_MARK_NONE) return;
		// 特殊マーク
		if( (inMarkNum & FOOTER_MARK_MASK_SPECIAL) != 0 ) {
			switch( inMarkNum ) {
			// Special codes that have no case, including FOOTER_MARK_SP_FEVER, return here with
			// the badge hidden.
			default:
				return;
			case FOOTER_MARK_SP_EXCLAMATION:
				badgeBase.setImageResource(R.drawable.icon_alert);
				startFlashingAnimation(badgeBase);
				break;
			case FOOTER_MARK_SP_NEW:
				badgeBase.setImageResource(R.drawable.icon_new);
				badgeBase.setPadding(0,  2,  1, 0);
				startNoneAnimation(badgeBase);
				break;
			case FOOTER_MARK_SP_EVENT:
				badgeBase.setImageResource(R.drawable.icon_event);
				badgeBase.setPadding(0,  2,  1, 0);
				startNoneAnimation(badgeBase);
				break;
			case FOOTER_MARK_SP_UPDATE:
				badgeBase.setImageResource(R.drawable.icon_update);
				badgeBase.setPadding(0,  2,  1, 0);
				startNoneAnimation(badgeBase);
				break;
			}
			badgeBase.setVisibility(View.VISIBLE );
			return;
		}
		// 数字
		else if( inMarkNum < FOOTER_MARK_NUMBER_MIN || FOOTER_MARK_NUMBER_MAX < inMarkNum ){
			return;
		}
		else if( inMarkNum < 10 ) {
			ones = inMarkNum;
			badgeBase.setImageResource(R.drawable.icon_base01);
			startNoneAnimation(badgeBase);
			badgeBase.setVisibility(View.VISIBLE );
		} else {
			// For 47, tens is 4 and ones is 7: badgeOnes shows 7 and badgeTens shows 4 with wider
			// right padding.
			tens = inMarkNum/10;
			ones = inMarkNum%10;
			badgeBase.setImageResource(R.drawable.icon_base02);
			startNoneAnimation(badgeBase);
			badgeBase.setVisibility(View.VISIBLE );
		}
		
		// ones is always 0 to 9 here, so the default case only ever draws 9.
		switch(ones) {
			case 0:
				badgeOnes.setImageResource(R.drawable.icon_0);
				break;
			case 1:
				badgeOnes.setImageResource(R.drawable.icon_1);
				break;
			case 2:
				badgeOnes.setImageResource(R.drawable.icon_2);
				break;
			case 3:
				badgeOnes.setImageResource(R.drawable.icon_3);
				break;
			case 4:
				badgeOnes.setImageResource(R.drawable.icon_4);
				break;
			case 5:
				badgeOnes.setImageResource(R.drawable.icon_5);
				break;
			case 6:
				badgeOnes.setImageResource(R.drawable.icon_6);
				break;
			case 7:
				badgeOnes.setImageResource(R.drawable.icon_7);
				break;
			case 8:
				badgeOnes.setImageResource(R.drawable.icon_8);
				break;
			default:
				badgeOnes.setImageResource(R.drawable.icon_9);
				break;
		}
		// The ones digit appears for every numeric badge from 1 to 99.
		startNoneAnimation(badgeOnes);
		badgeOnes.setVisibility(View.VISIBLE );
		
		if( inMarkNum >= 10 ) {
			switch(tens) {
				case 0:
					badgeTens.setImageResource(R.drawable.icon_0);
					break;
				case 1:
					badgeTens.setImageResource(R.drawable.icon_1);
					break;
				case 2:
					badgeTens.setImageResource(R.drawable.icon_2);
					break;
				case 3:
					badgeTens.setImageResource(R.drawable.icon_3);
					break;
				case 4:
					badgeTens.setImageResource(R.drawable.icon_4);
					break;
				case 5:
					badgeTens.setImageResource(R.drawable.icon_5);
					break;
				case 6:
					badgeTens.setImageResource(R.drawable.icon_6);
					break;
				case 7:
					badgeTens.setImageResource(R.drawable.icon_7);
					break;
				case 8:
					badgeTens.setImageResource(R.drawable.icon_8);
					break;
				default:
					badgeTens.setImageResource(R.drawable.icon_9);
					break;
			}
			startNoneAnimation(badgeTens);
			// The tens digit gets 12 px of right padding so that it sits to the left of the ones
			// digit.
			badgeTens.setPadding(0,  1,  12, 0);
			badgeTens.setVisibility(View.VISIBLE );
		}
	}
	
	
	/**
	 * Wires all six footer buttons from iconLinkURL, iconLinkImg and iconLinkMark. It returns
	 * false only when none of the six has a usable URL. It needs iconLinkURL to have at least
	 * seven entries.
	 */
	private boolean setIconLinkButton(){
		    	
		// Rows are image codes: column 0 is the enabled image and column 1 is the locked image.
		final int[][] imgIDList = {{ R.drawable.button_error,		 R.drawable.subiconlink_error_lock },	// 0
			{ R.drawable.button_game,	R.drawable.subiconlink_101_lock },	// 1
			{ R.drawable.button_mypage, R.drawable.subiconlink_102_lock },	// 2
			{ R.drawable.button_shop,	R.drawable.subiconlink_103_lock },	// 3
			{ R.drawable.button_gacha,	R.drawable.subiconlink_104_lock },	// 4
			{ R.drawable.button_collection, R.drawable.subiconlink_105_lock },	// 5
			{ R.drawable.button_diary,	R.drawable.subiconlink_106_lock },	// 6
			{ R.drawable.button_error,		R.drawable.subiconlink_error_lock },	// 7
			{ R.drawable.button_event,	R.drawable.subiconlink_108_lock }	// 8
		};
		
		final int[] buttonIDList = {
				R.id.footerButton1,
				R.id.footerButton2,
				R.id.footerButton3,
				R.id.footerButton4,
				R.id.footerButton5,
				R.id.footerButton6
		};
    	
		final int[][] badgeIDList = {
				{ R.id.footerBadge1_1,
					R.id.footerBadge1_2,
					R.id.footerBadge1_3 },
				{ R.id.footerBadge2_1,
					R.id.footerBadge2_2,
					R.id.footerBadge2_3 },
				{ R.id.footerBadge3_1,
					R.id.footerBadge3_2,
					R.id.footerBadge3_3 },
				{ R.id.footerBadge4_1,
					R.id.footerBadge4_2,
					R.id.footerBadge4_3 },
				{ R.id.footerBadge5_1,
					R.id.footerBadge5_2,
					R.id.footerBadge5_3 },
				{ R.id.footerBadge6_1,
					R.id.footerBadge6_2,
					R.id.footerBadge6_3 },
		};

		int noLinkCount = 0;
		for( int i = 0; i < FOOTER_MAX; i++ ){
			// The offset of 1 skips the "def" URL at index 0.
			final String linkURL = iconLinkURL[i+1];
			boolean isEnable = isLinkURL(linkURL);
			final IconLinkButton button = (IconLinkButton)activity.findViewById(buttonIDList[i]);
	        button.linkURL = linkURL;
	        
	        // Example: an image code of 104 becomes 4 and uses the gacha row; an image code of 42
	        // is out of range and falls back to row 0.
	        int linkImgNo = iconLinkImg[i];
	        if(iconLinkImg[i] >= 101) {
	        	linkImgNo = iconLinkImg[i] - 100;
	        }
	        // 配列範囲外の時
	        if((linkImgNo < 0) || (linkImgNo >= imgIDList.length)) {
		        linkImgNo = FOOTER_IMG_ERROR; 
        		DebugLog.e("BrowserFooter", "linkImgNo error: linkImgNo=" + linkImgNo);
	        }
    		DebugLog.d("BrowserFooter", "linkImgNo=" + linkImgNo);
	        
			// A button without a link still shows its locked image, and because it is not
			// clickable it never reaches onClick.
			if(isEnable){
				button.setImageResource(imgIDList[linkImgNo][0]);
			} else {
				button.setImageResource(imgIDList[linkImgNo][1]);
			}
			button.isEnable = isEnable;
			button.setClickable(isEnable);
			button.setOnClickListener(this);
			// Badges are drawn only on buttons that have a link.
			if(isEnable) {
				setBadge(badgeIDList[i], iconLinkMark[i]);
			} else {
				setBadge(badgeIDList[i], FOOTER_MARK_NONE); // リンクが無い場合マークは表示しない
				noLinkCount++;
			}
	    }
	    // true when at least one button has a link.
	    return noLinkCount>=FOOTER_MAX?false:true;
	}
	
	private void setFooter() {
		final FrameLayout iconLinkLayout = (FrameLayout)activity.findViewById(R.id.layout_iconlink);
		boolean isOK = false;
		// The buttons are rebuilt only when the footer is enabled and a reply has been parsed. The
		// layout is then made visible in every case, and the callers hide it afterwards when
		// iconLinkURL is still null.
		if( webJsOff == 1 ){
			if( iconLinkURL != null ){
				 isOK = setIconLinkButton();
	        }
		}
		DebugLog.d("BrowserFooter", "footer visible = " + isOK);
		iconLinkLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads the "data" object of a parsed reply. As a side effect it overwrites iconLinkImg and
	 * iconLinkMark, and it returns the seven URLs in the order def, url1 to url6.
	 */
	private String[] json2linkUrl(JSONParam inJsonParam) {

		//	A. data{} の内部をJSONParamに再代入する
		final JSONObject jsonObject = inJsonParam.getJSONObject("data");
		final JSONParam dataParam = new JSONParam(jsonObject);
			
		//	B.キーの数分だけレスポンスデータを取り出す
	    final String def = dataParam.getResponseData("def");
	    final String url1 = dataParam.getResponseData("url1");
	    final String url2 = dataParam.getResponseData("url2");
	    final String url3 = dataParam.getResponseData("url3");
	    final String url4 = dataParam.getResponseData("url4");
	    final String url5 = dataParam.getResponseData("url5");
	    final String url6 = dataParam.getResponseData("url6");
	    
	    final String[] urlList = {def, url1, url2, url3, url4, url5, url6};
	    iconLinkImg[0] = dataParam.getResponseInteger("img1");
	    iconLinkImg[1] = dataParam.getResponseInteger("img2");
	    iconLinkImg[2] = dataParam.getResponseInteger("img3");
	    iconLinkImg[3] = dataParam.getResponseInteger("img4");
	    iconLinkImg[4] = dataParam.getResponseInteger("img5");
	    iconLinkImg[5] = dataParam.getResponseInteger("img6");
	    //	(マーク　取得)
	    iconLinkMark[0] = dataParam.getResponseHexInteger("mark1");
	    iconLinkMark[1] = dataParam.getResponseHexInteger("mark2");
	    iconLinkMark[2] = dataParam.getResponseHexInteger("mark3");
	    iconLinkMark[3] = dataParam.getResponseHexInteger("mark4");
	    iconLinkMark[4] = dataParam.getResponseHexInteger("mark5");
	    iconLinkMark[5] = dataParam.getResponseHexInteger("mark6");

		DebugLog.d("Footer","iconLinkMark[0]:" + iconLinkMark[0]);
		DebugLog.d("Footer","iconLinkMark[1]:" + iconLinkMark[1]);
		DebugLog.d("Footer","iconLinkMark[2]:" + iconLinkMark[2]);
		DebugLog.d("Footer","iconLinkMark[3]:" + iconLinkMark[3]);
		DebugLog.d("Footer","iconLinkMark[4]:" + iconLinkMark[4]);
		DebugLog.d("Footer","iconLinkMark[5]:" + iconLinkMark[5]);

	    return urlList;
	}

	/**
	 * Call this before a page loads. It stores webfoot=1 or 0 for the URL on the connect domain
	 * with path /, and it hands the page's existing cookie string to ConnectSessionIdManager so
	 * that its session id is kept.
	 */
	public void setCookie(String url) {
		if(ProjectConfig.ENABLE_APPLICATION_FOOTER){
			webJsOff = 1;
			if( isNoneLinkURL ){
				// リンクが無いなら非表示
				webJsOff = 0;
			}
		} else {
			webJsOff = 0;
		}
		final String sendCookieParam = "domain="+UrlString.getSendCookieConnectDomainName()+"; path=/";
		//================================
		//	CookieにWebfoot情報送信
		//================================
		final CookieManager cm = CookieManager.getInstance();
		final String cookie = cm.getCookie(url);
		
		final ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
		// Cookieをパースしてconnect_session_idを保持しておく
		cs.parseCookie(cookie);

		final String newCookie = "webfoot="+webJsOff+"; "+sendCookieParam;
		DebugLog.d("Footer","shouldOverrideUrlLoading Cookie webJsOff:"+webJsOff+"/"+cs.hasSessionId());
		cm.setCookie(url, newCookie);
	}
	
	/**
	 * Reads login_count from the connect domain's cookies and returns 1 when the cookie is absent.
	 * A value that is not numeric makes Integer.parseInt throw NumberFormatException.
	 */
	private int getLoginCount(){
		final CookieManager cm = CookieManager.getInstance();
		final ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
		final String cookie = cm.getCookie("http://"+UrlString.getSendCookieConnectDomainName());
		final String connectLoginCount = cs.getCookieValue(cookie,"login_count");
	    DebugLog.d("Footer","getLoginCount() : " + connectLoginCount);
	    
		int ret = 1;
		if( connectLoginCount != null )
		{
			ret = Integer.parseInt(connectLoginCount);
		}
		return ret;
	}
		
	/**
	 * Posts the page URL to the footer endpoint and redraws the footer when the reply comes back.
	 * When the footer feature is disabled, it only hides the layout.
	 */
	public void httpConnection(final String crntUrl) {
		
		if(ProjectConfig.ENABLE_APPLICATION_FOOTER){
		
			currentURL = crntUrl;
			
			String encodeUrl;
			try {
				// The page URL is percent-encoded as UTF-8 so that it can be embedded as the url
				// query parameter.
				encodeUrl = URLEncoder.encode(crntUrl, "UTF-8");
				final String postUrl = 
						UrlString.URL_FOOTER_REGIST[UrlString.urlBase]+
								"&connect_app_id="+activity.getConnectAppId()+
								"&url="+encodeUrl;
	
				DebugLog.d("Footer","postUrl : " + postUrl);
				
				final HttpTask task = new HttpTask(null, postUrl, new HttpHandler() {
					
					public void onPostCompleted(String response) {
						
				        try {
				        	 if( response == null ){
				        		DebugLog.e("BrowserFooter", "error::response = null");
						     } else if( response.length() < 4 ){
					        	DebugLog.e("BrowserFooter", "error::response = " + response);
						     } else {
				            	byte[] decoded = Base64.decode(response);
				                // The decoded bytes are turned into text with the platform default
				                // charset.
				                String jsonText = new String(decoded);
				                
				    			final JSONParam jsonParam = new JSONParam();
				    			
				    			DebugLog.d("Footer","response : " + jsonText);
			    			
				    			// iconLinkURL is replaced only when the JSON parses, so a bad
				    			// reply leaves the previously drawn links in place.
				    			if (jsonParam.setParam(jsonText))
				    			{
				    				iconLinkURL = json2linkUrl(jsonParam);
				    			}
					        }
				        } catch (IOException e) {
				        	e.printStackTrace();
				        }
			            
			            setFooter();
			            
			            // A successful reply clears the retry count, even when its content was
			            // rejected.
			            connectionFailedCount = 0;
			            if( iconLinkURL == null ){
			            	((FrameLayout)activity.findViewById(R.id.layout_iconlink)).setVisibility(View.GONE);
				        }
					}
	
					// The first failure retries the same URL. A second failure draws the footer
					// from whatever data is already held, hides it when none was ever loaded, and
					// resets the count.
					public void onPostFailed(String response) {
						// 1回だけ再接続する
						if( 1 <= connectionFailedCount )
						{
				            setFooter();
							connectionFailedCount = 0;
							if( iconLinkURL == null ){
								((FrameLayout)activity.findViewById(R.id.layout_iconlink)).setVisibility(View.GONE);
							}
						}
						else
						{
				            httpConnection(crntUrl);
				            connectionFailedCount++;
						}
					}
					
				});
		    	
				final ConnectSessionIdManager csMgr = ConnectSessionIdManager.getInstance();
				task.addPostParam(ConnectSessionIdManager.COOKIE_KEY_NAME_CONNECT_SESSION_ID,csMgr.getSessionId());
				
		    	// The level and login count go out both as post parameters and, for the login
		    	// count, as a cookie on the request.
		    	int level 	 = activity.getMaxCharaLevel(crntUrl);
				task.addPostParam("max_character_level",""+level);
		    	int loginCount = getLoginCount();
				task.addPostParam("login_count",""+loginCount);
				
				DebugLog.d("BrowserFooter", "httpConnection maxlevel = "+level+": loginCount = "+loginCount);
				
				task.setCookieParam("login_count",""+loginCount);

				task.execute();
	            
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
    	} else {
			((FrameLayout)activity.findViewById(R.id.layout_iconlink)).setVisibility(View.GONE);
    	}
    }
}
