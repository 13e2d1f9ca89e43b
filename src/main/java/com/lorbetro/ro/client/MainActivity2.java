/*
 * Starts the GooglePayAgent singleton with this activity on create and disconnects it on destroy,
 * and lets other threads show toasts and a progress dialog by posting that UI work to the main
 * thread.
 */
package com.lorbetro.ro.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.lorbetro.googleplay.utils.GooglePayAgent;

public class MainActivity2 extends Activity {
    /**
     * Static, so it is null until the first onCreate and outlives the activity.
     */
    public static String gameMainServerIp;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameMainServerIp = getString(R.string.game_main_server_ip);
        GooglePayAgent.getInstance().initialize(this);
    }

    @Override
    protected void onDestroy() {
        GooglePayAgent.getInstance().disConnect();
        super.onDestroy();
    }

    public void showMsg(int state, String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    // 1: show, 0: hide
    public void showProgress(int show) {
        runOnUiThread(() -> {
            // Checked on the UI thread: repeated shows keep one dialog, a hide with none open does
            // nothing, and any other value is ignored.
            if (show == 1 && progressDialog == null) {
                progressDialog = ProgressDialog.show(this, null, null, true);
            } else if (show == 0 && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }
}
