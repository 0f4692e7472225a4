/*
 * Gates app start on write access to external storage. If access is already granted, it opens
 * AppActivity and finishes at once; otherwise it asks, and opens AppActivity only after every
 * requested permission is granted. A refusal shows a toast and leaves this activity on screen
 * without starting the app.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionActivity extends Activity{

    private final static int PERMISSION_REQUEST_CODE = 1;

    private void startMainActivity() {
        Log.i("cocos2d", "StartMainActivit \n");
        Intent intent = new Intent(this,AppActivity.class);
        startActivity(intent);
        // finish removes this screen from the back stack, so pressing Back in AppActivity does not
        // return here.
        finish();
    }

    private void requestAppPermissions() {
        Log.i("cocos2d", "requestAppPermission \n");
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("cocos2d", "requestAppPermission going \n");
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_REQUEST_CODE);
        } else{
            Log.i("cocos2d", "requestAppPermission success \n");
            startMainActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("cocos2d","PermissionActivity PermissionActivity \n");
        requestAppPermissions();
    }

        /**
         * Permissions and results arrive as parallel arrays. If the request is interrupted, both
         * arrays are empty, the loop never runs, and AppActivity starts anyway.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE: {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, "Can't some permission, trident may not work!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Log.i("cocos2d", "onRequestPermissionsResult success \n");
                    startMainActivity();
                    break;
                }
                default: {
                }
            }
        }
}
