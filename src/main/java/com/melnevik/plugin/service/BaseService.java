/*
 * A started service that refuses binding, since onBind returns null.
 */
package com.melnevik.plugin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
