package com.mivenex.export;

import android.app.Dialog;

public class UtilsDialog
{
	public static Dialog _waiting;	//the waiting dialog a page shows

	public static void hideWaiting()
	{
		Dialog d = _waiting;
		_waiting = null;
		if (d != null && d.isShowing()) d.dismiss();
	}
}
