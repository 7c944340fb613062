/*
 * Sets up the main screen as a tab host with one tab, under a Russian label, whose content is
 * OrderListActivity started through an intent, and selects that tab. Any exception thrown while
 * building the tab is printed to standard output, and the activity stays open.
 */
package com.tordera.taxi;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class MainTabActivity extends TabActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "com.tordera.MainTabActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        TabHost tabHost = getTabHost();  // The activity TabHost

        TabHost.TabSpec spec;
        Intent intent;

        intent = new Intent().setClass(this, OrderListActivity.class);
        try {
        	spec = tabHost.newTabSpec("orderList").setIndicator("Заказы").setContent(intent);
        	tabHost.addTab(spec);
        	tabHost.setCurrentTab(0);
        }
        catch (Exception ex) {
        	System.out.print(ex);        	
        }
    }
}
