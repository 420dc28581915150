/*
 * Keeps one data tree for the app in MyApplication._data. It is loaded lazily from data.json in
 * the files directory and written back whole on save. getcfg and setcfg read and write dotted
 * paths in it.
 */
package com.mivenex.Data;

import android.util.Log;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DataHelper
{
	static File file()
	{
		return new File(MyApplication.getInstance().getFilesDir(), "data.json");
	}

	public static synchronized TreeNode data()
	{
		MyApplication app = MyApplication.getInstance();
		// The tree is loaded once. Setting _data to null forces a reload from disk on the next
		// call.
		if (app._data == null)
		{
			// A missing or unreadable file leaves json empty. TreeNode turns that into an empty
			// tree, so every getcfg returns "".
			String json = "";
			try
			{
				json = new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8);
			} catch (IOException e)
			{
			}
			app._data = new TreeNode(json);
		}
		return app._data;
	}

	public static String getcfg(String path)
	{
		return data().get(path);
	}

	public static void setcfg(String path, String v)
	{
		data().set(path, v);
		// Each setcfg rewrites the whole file.
		save();
	}

	public static synchronized void save()
	{
		try
		{
			Files.write(file().toPath(), data().toJson().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e)
		{
			Log.e("data", e.toString());
		}
	}
}
