/*
 * Stand-in for Google Play services' licence screen (com.google.android.gms.oss.licenses), which
 * no package registry here serves. A plain activity titled with the "title" extra that shows the
 * licences of the libraries the app ships, read from the asset license.txt.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class OssLicensesMenuActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        TextView text = new TextView(this);
        try (InputStream is = getAssets().open("license.txt")) {
            text.setText(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            text.setText(e.toString());
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
