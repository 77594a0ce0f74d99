/*
 * Builds its whole screen in code: one ImageView holding R.drawable.icon becomes the content view,
 * so no layout resource is involved and nothing else happens on start.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.obvizo.journalduluxe.R;

/**
 * The app's launcher screen, which the music notification opens. It shows the app icon.
 */
public class SplashscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.icon);
        setContentView(icon);
    }
}
