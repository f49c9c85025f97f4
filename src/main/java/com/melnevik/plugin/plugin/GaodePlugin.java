/*
 * On get_location_info, asks for coarse and fine location permission through Dexter. If both are
 * granted, it starts an AMap location request whose listener sends the address or the error text
 * to the caller and then stops locating. One client is created in initialize and shared by all
 * requests, and it is released in onDestroy.
 */
package com.melnevik.plugin.plugin;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class GaodePlugin extends CordovaPlugin {
    static final String ACTION_GET_LOCATION_INFO = "get_location_info";
    public AMapLocationClient mLocationClient = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The client is built from the application context, once per plugin instance, and reused
        // for every request.
        mLocationClient = new AMapLocationClient(cordova.getActivity().getApplicationContext());
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        // Returns true straight away; the location or error arrives later through callbackContext.
        if (ACTION_GET_LOCATION_INFO.equals(action)) {
            Dexter.withActivity(this.cordova.getActivity())
                    .withPermissions(
                            ACCESS_COARSE_LOCATION,
                            ACCESS_FINE_LOCATION
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                    // Continuing without a rationale goes straight to the system permission
                    // dialog.
                    permissionToken.continuePermissionRequest();
                }

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                    // Both permissions must be granted. If either is denied, the request fails
                    // with a fixed message and no location is started.
                    if (multiplePermissionsReport.areAllPermissionsGranted()) {
                        mLocationClient.setLocationListener(new AMapLocationListener() {
                            @Override
                            public void onLocationChanged(AMapLocation aMapLocation) {
                                // A null location sends no reply to the caller, but locating is
                                // still stopped below.
                                if (aMapLocation != null) {
                                    if (aMapLocation.getErrorCode() == 0) {
                                        //可在其中解析amapLocation获取相应内容。
                                        callbackContext.success(aMapLocation.getAddress());
                                    } else {
                                        //定位失败时返回错误信息
                                        callbackContext.error( aMapLocation.getErrorInfo());

                                    }
                                }
                                // Stopping after the first callback makes each request a single
                                // fix instead of continuous updates.
                                mLocationClient.stopLocation();
                            }
                        });
                        mLocationClient.startLocation();
                    } else {
                        callbackContext.error("未获取到定位权限");
                    }

                }
            })
                    .check();
            result = true;
        }


        return result;
    }

    @Override
    public void onDestroy() {
        // Releases the shared location client when the plugin is destroyed.
        mLocationClient.onDestroy();
    }

}
