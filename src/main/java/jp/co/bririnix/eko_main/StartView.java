/*
 * A black View that starts its own polling thread in the constructor; every 50 ms the thread runs
 * update(), a state machine over SceneStatus. INIT waits for launch extras, which lead to OTHER,
 * or for an initialised UpdateAppManager, which leads to UPDATE_APP. UPDATE_APP steps the manager
 * until it reports FINISH or FINISH_APPLI. OTHER calls Appli.update() and NONE only stops the
 * loop. Scene changes are staged in nextScene and applied at the end of each pass.
 */
package jp.co.bririnix.eko_main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.update.UpdateAppManager;

public class StartView extends View implements Runnable {

    private enum SceneStatus {
        INIT,
        UPDATE_APP,
        OTHER,
        NONE,
    };

    private SceneStatus scene = SceneStatus.INIT;
    private SceneStatus nextScene = SceneStatus.INIT;

    private Thread thread;


    public StartView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        thread = new Thread(this);
        thread.start();
     }


    public void destroy() {
        // Nulling the field ends the loop in run after the current pass; the thread itself is not
        // interrupted.
        this.thread = null;
    }

    public void run() {
        while(this.thread != null) {
            update();
            try { Thread.sleep(50); } catch(Exception exception) {}
        }
    }

    protected void ooDraw(Canvas canvas) {
    }

    private void changeScene(SceneStatus scene) {
        nextScene = scene;
    }

    private boolean update() {
        boolean ret = false;

        UpdateAppManager um = UpdateAppManager.getInstance();

        if ( scene == SceneStatus.INIT ) {
            if (Appli.getActivity().isExtra()) {
                changeScene(SceneStatus.OTHER);
            } else if ( um.isInit() ) {
                changeScene(SceneStatus.UPDATE_APP);
            }
            ret = true;
        } else if ( scene == SceneStatus.UPDATE_APP ) {

            UpdateAppManager.UpdateStatus update_status = um.update();
            // CONTINUE leaves the scene unchanged, so the manager is stepped again on the next
            // pass.
            if (update_status != UpdateAppManager.UpdateStatus.CONTINUE) {
                if (update_status == UpdateAppManager.UpdateStatus.FINISH_APPLI) {
                    DebugLog.d("StartView_update", "UpdateManager.UpdateStatus.FINISH_APPLI");
                    Appli.getActivity().finish();
                    if ( Eko.getInstance() != null){
                        Eko.getInstance().finish();
                    }
                    changeScene(SceneStatus.NONE);
                } else if (update_status == UpdateAppManager.UpdateStatus.FINISH) {
                    changeScene(SceneStatus.OTHER);
                }
            }

            ret = true;
        } else if ( scene == SceneStatus.NONE ) {
            this.destroy();
        } else if ( scene == SceneStatus.OTHER ) {
            // Stopping the loop first makes Appli.update run once, on this background thread.
            this.destroy();

            Appli.getActivity().update();

            ret = true;
        }

        if ( scene != nextScene ) {
            scene = nextScene;
        }

        return ret;
    }

}
