package com.client.SMSAnsweringMachine.UserInterface;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The start: the Auto reply and Settings tabs, behind the licence dialog.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	private MainFragment mMainFragment = new MainFragment();
	private TabFragmentBase[] mTabs = { mMainFragment, new SettingsFragment() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (TabFragmentBase tab : mTabs) {
			actionBar.addTab(actionBar.newTab().setText(tab.getTitleStringId()).setIcon(tab.getIconResourceId()).setTabListener(this));
		}
		// The purchase nag counts only the starts after the licence was accepted.
		if (EulaUI.DisplayEulaDialog(this, 1)) {
			PurchaseAppUI.showAlert(this);
		}
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction unused) {
		TabFragmentBase fragment = mTabs[tab.getPosition()];
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		fragment.tabSelected();
		invalidateOptionsMenu();
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction unused) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction unused) {
	}

	/**
	 * The menu is the Auto reply tab's, so it shows only with that tab.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mMainFragment.isAdded() && mMainFragment.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mMainFragment.onOptionsItemSelected(item);
	}
}
