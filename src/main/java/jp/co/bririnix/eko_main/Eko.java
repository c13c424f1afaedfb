/*
 * Eko is the Unity player activity that starts the app. onCreate publishes itself as the static
 * instance, passes the launch intent to ProjectConfig, stores its data URI in intentUri and starts
 * Appli. Appli's result handler later fills in the session id, connect app id and event page URL
 * here. onBrowser and onFooterBrowser build an EKO_URL extra, from a jump index or a given URL,
 * onto Appli's intent and start Appli with it. Appli.update then reads that extra. Both methods
 * call Appli.getActivity(), so an Appli must already have been created.
 */
package jp.co.bririnix.eko_main;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.UrlString;

public class Eko extends UnityPlayerActivity
{
	//URL末尾に値を付加するURLindex
	private static int URL_INDEX_PLAY_DIARY_SITE_FROM_GAME_END = 13;
	/**
	 * Entry 36 in both tables ends in a bare '?', so the event page string taken from the boot
	 * parameter supplies the whole query that follows.
	 */
	private static int URL_INDEX_TEAM_EVENT = 36;
	//jump時に実際に使用するURL
	private static String REAL_URLS[] = {
		"http://game.example/rpgk/index.php" + "?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=30",
		"http://game.example/rpgk/index.php" + "?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=30",
		"http://game.example/rpgk/index.php" + "?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=30",
		"http://game.example/rpgk/index.php" + "?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=30",
		"http://avatar.example/avatar_ml/index_avatar_ml.php" + "?branchId=General&leafId=Index&siteId=30",
		"http://avatar.example/avatar_ml/index_avatar_ml.php" + "?branchId=General&leafId=Index&siteId=30",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=CharaList",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=PlayLogView&cid=",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Eko&leafId=PlayGuide",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://comm.game.example/index_sns.php?branchId=BASE_Comment&leafId=CommentList&siteId=30",
		"http://game.example/rpgk//index.php" + "?branchId=Location&leafId=ToBuyPoint",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"http://game.example/rpgk/index.php" + "?branchId=Location&leafId=ToAvatar&page=ekogacha&siteId=30",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"http://game.example/rpgk/index.php"+ "?",
		"http://game.example/rpgk/index.php" + "?branchId=Eko&leafId=Others",
		"http://game.example/rpgk/index.php" + "?branchId=Eko&leafId=Collection",
		"http://game.example/rpgk//index.php" + "?branchId=Location&leafId=ToHome",
		"http://game.example/rpgk/index.php" + "?branchId=Event&leafId=EventAnnouncement",
		"http://game.example/rpgk/index.php" + "?branchId=Profile&leafId=MyPage",

	};
	/**
	 * Must keep the same length and order as REAL_URLS, because onBrowser bounds-checks only
	 * against REAL_URLS before reading this table for a non-real base. Both hold 42 entries, and
	 * entry 13 ends in cid= so a value can be appended.
	 */
	private static String DEV_URLS[] = {
		"http://staging.example/rpgk/index.php" + "?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=30",
		"http://staging.example/rpgk/index.php" + "?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=30",
		"http://staging.example/rpgk/index.php" + "?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=30",
		"http://staging.example/rpgk/index.php" + "?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=30",
		"http://systems.staging.example/avatar/index_avatar.php" + "?siteId=30&bid=General&lid=Index",
		"http://systems.staging.example/avatar/index_avatar.php" + "?siteId=30&bid=General&lid=Index",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?branchId=Profile&leafId=CharaList",
		"http://staging.example/rpgk/index.php" + "?branchId=Profile&leafId=PlayLogView&cid=",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Eko&lid=PlayGuide",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://systems.staging.example/sns/index.php?siteId=30&branchId=BASE_Comment&leafId=CommentList",
		"http://staging.example/rpgk//index.php" + "?branchId=Location&leafId=ToBuyPoint",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"http://staging.example/rpgk/index.php" + "?bid=Location&lid=ToAvatar&page=ekogacha&siteId=30",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"http://staging.example/rpgk/index.php" + "?",
		"http://staging.example/rpgk/index.php" + "?branchId=Eko&leafId=Others",
		"http://staging.example/rpgk/index.php" + "?branchId=Eko&leafId=Collection",
		"http://staging.example/rpgk/index.php" + "?branchId=Location&leafId=ToHome",
		"http://staging.example/rpgk/index.php" + "?branchId=Event&leafId=EventAnnouncement",
		"http://staging.example/rpgk/index.php" + "?bid=Profile&lid=MyPage",
	};


	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at the same activity, so an
	 * older instance's teardown cannot wipe a newer one.
	 */
	private static Eko eko_ = null;

	public static Eko getInstance() {
		return eko_;
	}
	/**
	 * Written in onCreate before Appli starts; Appli.update reads it to detect an invite link.
	 */
	public static String intentUri = null;
	/**
	 * Session and app id are set to empty strings in onCreate; Appli.onActivityResult replaces
	 * them with values from the browser result.
	 */
	private String connectSessionId = null;
	private String connectAppId = null;
	/**
	 * Stays null until Appli.onActivityResult stores the boot parameter here.
	 */
	private String eventPageUrl = null;

	public String getConnectSessionId() {
		return connectSessionId;
	}
	public void setConnectSessionId(String p_connectSessionId) {
		connectSessionId = p_connectSessionId;
	}
	public String getConnectAppId() {
		return connectAppId;
	}
	public String setConnectAppId(String p_connectAppId) {
		connectAppId = p_connectAppId;
		return p_connectAppId;
	}
	public String getEventPageUrl() {
		return eventPageUrl;
	}
	public void setEventPageUrl(String p_eventPageUrl) {
		eventPageUrl = p_eventPageUrl;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Published before Appli is started, so Appli and StartView can reach this activity
        // through getInstance.
        eko_ = this;
        connectSessionId = "";
        connectAppId = "";

        DebugLog.d("Eko_onCreated", "start");


        try {

            Intent intent = new Intent(this, Appli.class);

			// Intent data is stored before startActivity because Appli's update step reads
			// intentUri.
			ProjectConfig.setIntentParam( getIntent() );
			Eko.intentUri =  getIntent().getDataString();
			this.startActivity(intent);
        } catch (Exception e) {
            DebugLog.d("Eko_onCreated", "e=" + e.toString());

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.d("Eko_onStart", "start");
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.d("Eko_onPause", "start");
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.d("Eko_onStop", "start");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        DebugLog.d("Eko_onRestart", "start");
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.d("Eko_onResume", "start");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.d("Eko_onDestroy", "start");
        if (eko_ == this) {
            eko_ = null;
        }
    }

    //URLindexに対応するページをブラウザで開く
    public void onBrowser(int[] data)
    {
    	// data[0] selects the table entry. Optional data[1] is appended only for index 13.
    	// Optional data[2] becomes the max character level given to BrowserActivity.
    	if ( data == null || data[0] >= REAL_URLS.length) {
    		DebugLog.d("onBrowser", "url_index out of bounds");
    		return;
    	}
		// Reuses Appli's own intent, so the EKO_URL written below replaces any earlier one. The
		// started Appli then sees extras and goes straight to the browser step instead of the
		// update check.
		Intent intent = Appli.getActivity().getIntent();
		String url = ( UrlString.urlBase == UrlString.URL_BASE_REAL ) ? REAL_URLS[data[0]] : DEV_URLS[data[0]];

		// Example: data = {13, 42} appends 42 after cid=, and then &connect_app_id=... and
		// &jump_id=13 follow; with no data[1] the URL keeps an empty cid=.
		if(data[0] == URL_INDEX_PLAY_DIARY_SITE_FROM_GAME_END && data.length > 1){
			url = url + data[1];
		} else if (data[0] == URL_INDEX_TEAM_EVENT) {
			url = url + this.getEventPageUrl();
		}

		if(data.length > 2){
			DebugLog.d("Eko_onBrowser", "maxCharaLevel = " + data[2]);
			BrowserActivity.setMaxCharaLevel(data[2]);
		}

		// Each URL gets connect_app_id from Appli and jump_id set to the table index.
		intent.putExtra("EKO_URL", 
				url + 
				"&connect_app_id=" + Appli.getActivity().getConnectAppId() +
				"&jump_id=" + data[0] );
		this.startActivity(intent);
    }

    //指定URLのページをブラウザで開く
    public void onFooterBrowser( String url, int jumpId, int maxCharaLevel )
    {
		// Only URLs containing http somewhere are opened; others return silently. Unlike
		// onBrowser, the max character level is always set and the URL is used as given.
		if ( url == null || url.indexOf( "http") == -1) return;
		BrowserActivity.setMaxCharaLevel(maxCharaLevel);
		Intent intent = Appli.getActivity().getIntent();
		DebugLog.d("onFooterBrowser", "url = " + url + ":jumpId = " + jumpId + ":maxlevel = " + maxCharaLevel );
		intent.putExtra("EKO_URL", 
				url + 
				"&connect_app_id=" + Appli.getActivity().getConnectAppId() +
				"&jump_id=" + jumpId );
		this.startActivity(intent);
    }
}
