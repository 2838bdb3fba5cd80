/*
 * Requests a fixed set of runtime permissions for an activity and turns the answer into onGranted
 * or onDenied calls in a subclass. ensurePermissions checks the permissions and starts a request
 * only if none is already outstanding. The activity must forward its onRequestPermissionsResult
 * here. That method matches the request code and clears the requested flag, so a later
 * ensurePermissions can ask again.
 */
package net.seldatro.android.util;

import android.support.v7.app.AppCompatActivity;

public abstract class PermissionRequester {

    public PermissionRequester(AppCompatActivity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }


    public boolean ensurePermissions(){
        boolean result = true;
        if(!PermissionHelper.hasPermissions(activity, permissions)){
            result = false;

            // The flag stops repeated prompts while an earlier request is still waiting for its
            // result.
            if(!requested){
                requested = true;
                PermissionHelper.requestPermissions(activity, requestCode, permissions);
            }
        }
        return result;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        boolean result = false;
        if(requestCode == this.requestCode){
            result = true;

            if(PermissionHelper.allGranted(grantResults)){
                onGranted();
            }else{
                final boolean permanentlyDenied = !PermissionHelper.shouldShowRationale(activity);
                onDenied(permanentlyDenied);
            }
            requested = false;
        }
        return result;
    }

    protected abstract void onGranted();
    protected abstract void onDenied(boolean permanentlyDenied);


    private AppCompatActivity activity;
    private String[] permissions;
    private int requestCode;
    private boolean requested = false;
}
