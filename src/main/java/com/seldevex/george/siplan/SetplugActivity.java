/*
 * Hosts a device's settings pages in a ViewPager, with action-bar tabs kept in step with the
 * pages. onCreate reads the device id, title, eight channel labels, IP, type and name from the
 * launching intent. Fragments such as SetScheduleFragment read these public fields directly from
 * the activity. TYPE picks the tab set, and the same value goes to SetFragmentAdapter so pages and
 * tabs line up. Back reopens ElementActivity instead of closing this screen the usual way.
 */
package com.seldevex.george.siplan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

public class SetplugActivity extends ActionBarActivity implements ActionBar.TabListener {
    /**
     * Tab icons by index. TYPE 1 uses indexes 0, 1 and 3; any other type uses 2, 1, 4 and 3.
     */
    private static final int[] ICONS = {
            R.drawable.ic_action_time,
            R.drawable.ic_action_refresh,
            R.drawable.ic_action_alarms,
            R.drawable.ic_action_overflow,
            R.drawable.ic_action_group
    };

    /**
     * These defaults hold only when the activity starts without extras. With extras, each field
     * takes the bundle's value, which is null for an absent string key.
     */
    public String m_DevId = "00:00:5E:00:53:01";
    public Integer TYPE = 0;
    public String m_BoxName = "A201501.1";
    public String m_strName = null;
    public String m_strIP = null;
    /**
     * Eight channel labels, replaced from extras C0 to C7.
     */
    public String[] m_strLEDs =  {"N1","N2","N3","N4","N5","N6","N7","N8"};

    private String m_strTitle = "TEST";

    private ViewPager pager = null;
    private SetFragmentAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setplug);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
            m_DevId = bundle.getString("DEV_ID");
            m_strTitle = bundle.getString("DEV_NAME");

            m_strLEDs[0] = bundle.getString("C0");
            m_strLEDs[1] = bundle.getString("C1");
            m_strLEDs[2] = bundle.getString("C2");
            m_strLEDs[3] = bundle.getString("C3");
            m_strLEDs[4] = bundle.getString("C4");
            m_strLEDs[5] = bundle.getString("C5");
            m_strLEDs[6] = bundle.getString("C6");
            m_strLEDs[7] = bundle.getString("C7");
            m_strIP = bundle.getString("DEV_IP");

            // getInt gives 0 when "TYPE" is absent, which selects the four-tab set.
            TYPE = bundle.getInt("TYPE");
            m_strName = bundle.getString("Name");
        }

        adapter = new SetFragmentAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.fragmentPager);
        adapter.TYPE = this.TYPE;
        pager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one alive, so nearby fragments are
        // not recreated when switching tabs and do not redo their first load.
        pager.setOffscreenPageLimit(4);

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(true);
        // The title comes from "Name", while DEV_NAME goes into m_strTitle and is only passed on
        // when Back is pressed.
        actionBar.setTitle(m_strName);

        ActionBar.Tab tab;
        // Tab order must match the page order SetFragmentAdapter builds for the same TYPE, because
        // onTabSelected and onPageSelected treat tab position and page index as the same number.
        if(TYPE == 1) {
             tab = actionBar.newTab().setText("  Timing").setIcon(ICONS[0]).setTabListener(this);
            actionBar.addTab(tab);

            tab = actionBar.newTab().setText("  APRst").setIcon(ICONS[1]).setTabListener(this);
            actionBar.addTab(tab);

            tab = actionBar.newTab().setText("  Other").setIcon(ICONS[3]).setTabListener(this);
            actionBar.addTab(tab);
        } else {
            tab = actionBar.newTab().setText("  Alarm").setIcon(ICONS[2]).setTabListener(this);
            actionBar.addTab(tab);

            tab = actionBar.newTab().setText("  APRst").setIcon(ICONS[1]).setTabListener(this);
            actionBar.addTab(tab);

            tab = actionBar.newTab().setText("  Group").setIcon(ICONS[4]).setTabListener(this);
            actionBar.addTab(tab);

            tab = actionBar.newTab().setText("  Other").setIcon(ICONS[3]).setTabListener(this);
            actionBar.addTab(tab);
        }

        // Swiping pages selects the matching tab; with onTabSelected this keeps both in step in
        // either direction.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no items are added to the options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed with no action; any other item goes to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super lets FragmentActivity route results for requests a fragment started, such
        // as SetScheduleFragment's plan editor, back to that fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b;

        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back opens ElementActivity anew with the device extras in place of the one below,
                // which takes this screen off the stack with it. The type goes under "DEV_TYPE", not
                // the "TYPE" key read in onCreate.
                Intent intent = new Intent(this, ElementActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("DEV_ID", m_DevId);
                bundle.putString("DEV_IP", m_strIP);
                bundle.putString("DEV_NAME", m_strTitle);
                bundle.putInt("DEV_TYPE", TYPE);
                intent.putExtras(bundle);
                startActivity(intent);
                // Returning true consumes Back, so the default handling is skipped; every other
                // key goes to the superclass.
                b = true;
                break;
            default:
                b = super.onKeyDown(keyCode, event);
        }

        return b;
    }
}
