/*
 * Hosts the main screen: a toolbar, a navigation drawer and a content area whose fragment is
 * swapped on each drawer choice. Every choice is gated by the status code stored in preferences.
 * Clock-in/out and settings always open. Leave opens only when the status is empty or the out
 * code. Scan, card, report and signature open only when the status is the in code; otherwise a
 * dialog is shown. The activity title serves as the record of which screen is showing, so picking
 * the current item again does nothing.
 */
package ccm.sys.guard.activity;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;
import ccm.sys.guard.fragment.CardFragment;
import ccm.sys.guard.fragment.ImageFragment;
import ccm.sys.guard.fragment.InOutFragment;
import ccm.sys.guard.fragment.ScanFragment;
import ccm.sys.guard.fragment.SettingFragment;
import ccm.sys.guard.fragment.SickFragment;
import ccm.sys.guard.fragment.SignaturePadFragment;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private TextView txtUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This exact title string is what onNavigationItemSelected compares against to tell that
        // the clock screen is already shown.
        setTitle("เข้างาน-เลิกงาน");
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The header view lives inside the drawer, so it is looked up on every opening.
                // That way, a username saved by registration in the meantime shows up the next
                // time the drawer opens, with placeholder text when none is stored.
                TextView txtUser = (TextView) drawerView.findViewById(R.id.txtUser);
                txtUser.setText(MyApplication.prefs(activity).getString(Constant.USERNAME,"ยังไม่ได้ลงทะเบียน"));
            }
        };
        // syncState keeps the toolbar's drawer icon matching the drawer's open or closed state.
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // On recreation the fragment manager restores the earlier fragment itself; adding here as
        // well would stack a second copy on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_main, InOutFragment.newInstance())
                    .commit();
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_clock) {
            // Comparing the title avoids replacing the screen with a fresh copy of the same
            // fragment.
            if (!getTitle().toString().equals("เข้างาน-เลิกงาน")) {
                setTitle("เข้างาน-เลิกงาน");
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_main, InOutFragment.newInstance())
                        .commit();
            }
        } else if (id == R.id.nav_sick) {
            // Any stored status other than empty or the out code blocks leave. For example, status
            // "100" is neither, so the app_check_out dialog is shown; status "" or "200" opens the
            // leave screen.
            if (!MyApplication.prefs(activity).getString(Constant.TAG_STATUS, "").equals(Constant.TAG_ANALOG_OUT) && !MyApplication.prefs(activity).getString(Constant.TAG_STATUS, "").equals("")) {
                // Making a refused item uncheckable keeps it from showing as selected in the
                // drawer.
                item.setCheckable(false);
                showDialog(getString(R.string.app_check_out),getString(R.string.app_cancel));
            } else {
                if (!getTitle().toString().equals("ลางาน")) {
                    item.setCheckable(true);
                    setTitle("ลางาน");
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main, SickFragment.newInstance())
                            .commit();
                }
            }
        }else if (id == R.id.nav_qrcode) {
            // Only the exact in code passes. An empty status, the out code or any leave code falls
            // to the check-in dialog below.
            if (MyApplication.prefs(activity).getString(Constant.TAG_STATUS, "").equals(Constant.TAG_ANALOG_IN)) {
                if (!getTitle().toString().equals("ตรวจจุด")) {
                    item.setCheckable(true);
                    setTitle("ตรวจจุด");
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main, ScanFragment.newInstance(Constant.TAG_ANALOG_QRCODE))
                            .commit();
                }
            } else {
                item.setCheckable(false);
                showDialog(getString(R.string.app_check_in),getString(R.string.app_cancel));
            }
        }else if (id == R.id.nav_card) {
            if (MyApplication.prefs(activity).getString(Constant.TAG_STATUS, "").equals(Constant.TAG_ANALOG_IN)) {
                if (!getTitle().toString().equals("แลกบัตร")) {
                    item.setCheckable(true);
                    setTitle("แลกบัตร");
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main, CardFragment.newInstance())
                            .commit();
                }
            } else {
                item.setCheckable(false);
                showDialog(getString(R.string.app_check_in),getString(R.string.app_cancel));
            }
        }else if (id == R.id.nav_image || id == R.id.nav_signature) {
            if (MyApplication.prefs(activity).getString(Constant.TAG_STATUS, "").equals(Constant.TAG_ANALOG_IN)) {
                String title = id == R.id.nav_image ? "แจ้งเหตุ" : "ลายเซ็น";
                if (!getTitle().toString().equals(title)) {
                    item.setCheckable(true);
                    setTitle(title);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_main, id == R.id.nav_image ? ImageFragment.newInstance() : SignaturePadFragment.newInstance())
                            .commit();
                }
            } else {
                item.setCheckable(false);
                showDialog(getString(R.string.app_check_in),getString(R.string.app_cancel));
            }
        } else if (id == R.id.nav_setting) {
            if (!getTitle().toString().equals("ตั้งค่า")) {
                item.setCheckable(true);
                setTitle("ตั้งค่า");
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_main, SettingFragment.newInstance())
                        .commit();
            }
        }
        // The drawer closes after every selection, including refused ones and ids with no branch.
        // Returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
