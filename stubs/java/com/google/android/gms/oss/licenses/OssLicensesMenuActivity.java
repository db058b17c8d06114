/*
 * Stand-in for Google Play services' OssLicensesMenuActivity (com.google.android.gms:play-services-oss-licenses),
 * which no registry reachable here serves. A plain activity that shows its title; the real one lists the
 * licences that its Gradle plugin collects at build time.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        TextView text = new TextView(this);
        text.setText("Open source licenses");
        setContentView(text);
    }
}
