/*
 * Base fragment for the tabs, supplying a title, title string id, icon id and selection hook; the
 * defaults are an empty title, ids of 0 and a hook that does nothing.
 */
package com.client.SMSAnsweringMachine.UserInterface;

import android.support.v4.app.Fragment;

public class TabFragmentBase
	extends Fragment
{
	public String mTitle = "";

	public  String getTitle()
	{
		return mTitle;
	}
	
	public int getTitleStringId()
	{
		return 0;
	}
	
	public int getIconResourceId()
	{
		return 0;
	}
	
	public void tabSelected()
	{
		// default does nothing.
	}
}
