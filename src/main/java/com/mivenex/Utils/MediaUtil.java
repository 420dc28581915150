/*
 * Plays a raw sound resource by name, restarting from the completion listener until n plays are
 * done, then releases the player. onCommand picks the sound from a transaction code.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.media.MediaPlayer;

public class MediaUtil
{
	//plays res/raw/<name> n times
	public static void onMP(String name, Context ctx, final int n)
	{
		MediaPlayer mp = MediaPlayer.create(ctx, ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName()));
		// A resource that can't be created is skipped without sound.
		if (mp == null) return;
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			int left = n;

			@Override
			public void onCompletion(MediaPlayer m)
			{
				// With n = 2, the first completion drops left to 1 and restarts, and the second
				// drops it to 0 and releases. An n of 1 or less plays once.
				if (--left > 0) m.start();
				else m.release();
			}
		});
		mp.start();
	}

	public static void onCommand(String trcd)
	{
		// 303130 plays unlock, 303131 plays lock, and any other code plays cmd.
		String name = trcd.equals("303130") ? "unlock" : trcd.equals("303131") ? "lock" : "cmd";
		onMP(name, MyApplication.getInstance(), 1);
	}
}
