/*
 * Sends each request on its own thread to the host:port in config.server. It writes one JSON line
 * per connection and reads one reply line into req._rsp, then posts the request to req._h if one
 * is set.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ConnTcp
{
	public static void putRequest(final CmdRequest req)
	{
		// Read on the caller's thread. If there is no colon, srv[1] fails inside run and the
		// failure is only logged.
		final String[] srv = DataHelper.getcfg("config.server").split(":");
		// Built before the thread starts, and copy makes its own tree, so later changes to
		// req._keys don't reach the message.
		final TreeNode out = new TreeNode();
		out.set("code", req._trcd);
		out.set("tid", UtilsField.tid());
		out.node("keys").copy(req._keys);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try (Socket s = new Socket(srv[0], Integer.parseInt(srv[1])))
				{
					s.getOutputStream().write((out.toJson() + "\n").getBytes(StandardCharsets.UTF_8));
					req._rsp = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
					// The message has what 0 and the whole request as obj, so the page reads _rsp
					// from it.
					if (req._h != null) req._h.obtainMessage(0, req).sendToTarget();
				} catch (Exception e)
				{
					// On any failure _rsp stays null and _h gets no message.
					Log.e("tcp", req._trcd + " " + e);
				}
			}
		}).start();
	}
}
