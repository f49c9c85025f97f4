package com.melnevik.plugin.plugin;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.melnevik.plugin.service.BaseService;

import org.apache.cordova.x5engine.X5WebView;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BasePluginTest extends HostTest {

    @Test
    public void startLoadsConfigEngineAndBasePlugin() throws Exception {
        launch();
        assertTrue(appView.getView() instanceof X5WebView);
        assertEquals("http://www.app-host.example:9527/index.html", shadowOf(systemWebView()).getLastLoadedUrl());
        BasePlugin plugin = (BasePlugin) appView.getPluginManager().getPlugin("BasePlugin");
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(content, plugin.mErrView.getParent());
        assertEquals(View.GONE, plugin.mErrView.getVisibility());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BaseService.class.getName(), service.getComponent().getClassName());
        Intent dexter = shadowOf(activity).peekNextStartedActivity();
        assertEquals("com.karumi.dexter.DexterActivity", dexter.getComponent().getClassName());
        answerDexter(false);
    }
}
