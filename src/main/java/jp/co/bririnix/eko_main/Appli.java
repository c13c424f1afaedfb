/*
 * Appli shows a StartView whose background thread runs the update check and then calls update().
 * update() sends install reward actions, handles invite links and opens the browser activity. That
 * page is either the connect top page or a URL that Eko put into the intent extras. The browser's
 * result returns through onActivityResult, which hands the session id, app id and boot parameter
 * to the live Eko instance and then closes Appli. The static m_instance is how StartView and Eko
 * reach the current Appli.
 */
package jp.co.bririnix.eko_main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.android.connect.update.UpdateAppManager;
import jp.gree.reward.sdk.GreeRewardAction;
import jp.gree.reward.sdk.GreeRewardFactory;

import net.jalnedor.appdriver.sdk.AppDriverAction;
import net.jalnedor.appdriver.sdk.AppDriverFactory;

/**
 * 更新処理Activity
 *
 */
public class Appli extends AppliActivity {
    /**
     * Indexed by UrlString.urlBase, so entry order must match that base's values; the picked entry
     * goes to setUrlGameTop in onCreate.
     */
    private static final String GAME_TOP_URL[] = {"http://game.example/rpgk/index.php" +
        "?branchId=Profile&leafId=MyPage",
        "", "http://staging.example/rpgk/index.php" +
        "?bid=Profile&lid=MyPage",
    };

    /**
     * Also indexed by UrlString.urlBase; the picked base URL and the file name ver_info.txt are
     * handed to UpdateAppManager.init.
     */
    private static final String UPDATE_APP_INFO_URL[] = {"https://update.example" +
        "/eko/ep1/tw/v/", "",
        "https://staging.example" + "/eko/ep1/tw/v/",
    };

    //自インスタンスを保管
    private static Appli m_instance;

    protected static boolean m_wait_return;

    /**
     * コンストラクタ
     */
    public Appli() {
        // Every new Appli overwrites the static reference, so getActivity, StartView and Eko all
        // see the most recently constructed instance.
        m_instance = this;
    }

    /**
     * onCreate
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.d("Appli_onCreate", "start");

        // Exceptions here are only logged, so a failure can leave the activity showing the black
        // StartView without a game top URL.
        try {
             // アップデート情報の設定 (StartViewのスレッドが読む前に初期化する)
            UpdateAppManager um = UpdateAppManager.getInstance();
            // StartView's constructor starts its polling thread at once; until isInit reports true
            // that thread stays in INIT and keeps polling.
            um.init(this, UPDATE_APP_INFO_URL[UrlString.urlBase], "ver_info.txt");
            StartView start_view = new StartView(this);
            this.setContentView(start_view);

            // アプリ起動ログを書き出す
            BrowserActivity.setStartedAppLog(true);

            // トップページのURL設定
            String url = GAME_TOP_URL[UrlString.urlBase];
            setUrlGameTop(url);

        } catch (Exception e) {
            DebugLog.d("Appli_onCreate", e.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        DebugLog.d("Appli_onStart", "start");
    }

    @Override
    public void onPause() {
        super.onPause();

        DebugLog.d("Appli_onPause", "start");
    }

    @Override
    public void onStop() {
        super.onStop();

        DebugLog.d("Appli_onStop", "start");
    }

    @Override
    public void onRestart() {
        super.onRestart();

        DebugLog.d("Appli_onRestart", "start");
    }

    @Override
    public void onResume() {
        super.onResume();

        DebugLog.d("Appli_onResume", "start");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.d("Appli_onDestroy", "start");
    }


    /**
    * 自分自身のインスタンスを返す。
    * @return null以外：Appliインスタンス、　null:まだ実行されていない。
    */
    public static Appli getActivity()
    {
        return m_instance;
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.d("Appli_onKeyDown", "start");
		boolean flag = true;
		// Back finishes the Eko activity when one exists and returns false, so the key is reported
		// as not handled; this branch does not finish Appli.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Eko.getInstance() != null) {
				Eko.getInstance().finish();
			}
			flag = false;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Reads the extras connectBtoABootParams and connectBtoASessionId from the returned intent and
	 * copies them, with this activity's connect app id, into Eko. It then finishes Appli.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {



		// Starts empty so that a null intent or missing extras reach the empty-session branch
		// below, which closes Eko instead of forwarding the result.
		String connectSessionId = "";

		// 呼び出し先から返されたデータを取得
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				String bootParam = extras.getString("connectBtoABootParams");
				DebugLog.d("onActivityResult", "bootParam: " + bootParam);
				// ブートパラメータをクリア
				clearBootParams();

				connectSessionId = extras.getString("connectBtoASessionId");
				DebugLog.d("onActivityResult", "connectSessionId=" + connectSessionId);

				// Eko.javaに値をセット
				if ( Eko.getInstance() != null){
					DebugLog.d("onActivityResult", "Eko.getInstatns()=" + Eko.getInstance());
					Eko.getInstance().setConnectSessionId(connectSessionId);
					Eko.getInstance().setConnectAppId(getConnectAppId());
					Eko.getInstance().setEventPageUrl(bootParam);
				} else {
					Log.e("onActivityResult", "Eko.getInstatns()=" + Eko.getInstance());
				}


			}
		}

		// Bundle.getString gives null for a missing key, hence the null test; only a non-empty
		// session id lets the superclass handle the result.
		if (connectSessionId == null || connectSessionId.length()== 0) {
			DebugLog.d("onActivityResult", "connectSessionId is empty");
			if (Eko.getInstance() != null) {
				Eko.getInstance().finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		// Runs in both branches, so Appli never stays open once a result has arrived.
		finish();
	}

   /**
    * 更新処理
    */
    public void update() {
        // Runs on StartView's polling thread, once the update check returns FINISH or when the
        // launch intent carries extras.
        try {

        	//greeリワードインスト
        	setGreeReward();

            Intent intent = getIntent();

            // Invite handling is skipped entirely when Build.DEVICE equals the listed value.
            if (!Build.DEVICE.equals("SC-02B")) {
                if (Eko.intentUri != null && Eko.intentUri.indexOf("branchId=General&leafId=FirstView") != -1) {
                    setUpInviteCookie(Eko.intentUri);
                }

                // On a first launch from an invite, the acknowledgement page is started and the
                // process ends at once, so the browser step below never runs.
                if (isFirstOfInvite()) {
                    startInviteAckPage();
                    System.exit(-1);
                }
            }

            String url;
            // Extras mean Eko restarted Appli with an EKO_URL from onBrowser or onFooterBrowser;
            // without them the connect top page for this app id is opened.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                url = UrlString.getUrlConnectTop(getConnectAppId());
            } else {
                url = bundle.getString("EKO_URL");
            }
            startBrowserActivity(url);

        } catch (ActivityNotFoundException e) {
            DebugLog.d("Appli_update", e.toString());
        }
    }

    /**
     * StartView checks this in INIT to skip the update check when Appli was started with extras.
     */
    public boolean isExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        return bundle != null;
    }

    public void setGreeReward(){
    	// Reward install actions are sent only for the real URL base; exceptions from either SDK
    	// are logged and otherwise ignored.
    	if( UrlString.urlBase == UrlString.URL_BASE_REAL ){
	    	try{
	    		GreeRewardAction action = GreeRewardFactory.getActionInstance( this );
	    		action.sendAction( UrlString.urlBase == UrlString.URL_BASE_REAL ? 558 : 302,"install" );
	    		AppDriverAction appDriverAction = AppDriverFactory.getActionInstance(this);
	    		appDriverAction.sendAction(UrlString.urlBase == UrlString.URL_BASE_REAL ? 969 : 1023,"install");
	    	} catch(Exception e) {
	    		DebugLog.e("GreeReward", "error:" + e.toString() );
					}
    	}
    }
}
