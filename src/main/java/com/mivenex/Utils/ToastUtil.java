/*
 * Shows a short toast from any thread by posting it to the main looper, with the given gravity and
 * no offset.
 */
package com.mivenex.Utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil
{
	public static void makeText(final String text, final int gravity)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast t = Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT);
				t.setGravity(gravity, 0, 0);
				t.show();
			}
		});
	}
}
