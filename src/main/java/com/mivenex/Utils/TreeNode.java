package com.mivenex.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class TreeNode
{
	/**
	 * Either owned by this node or shared with the parent tree that node() walked.
	 */
	JSONObject _o;

	public TreeNode()
	{
		_o = new JSONObject();
	}

	public TreeNode(String json)
	{
		try
		{
			_o = new JSONObject(json);
		} catch (JSONException e)
		{
			_o = new JSONObject();
		}
	}

	/**
	 * Shares the object, so a node() result is a view and writes through it reach the parent tree.
	 */
	TreeNode(JSONObject o)
	{
		_o = o;
	}

	static void put(JSONObject o, String k, Object v)
	{
		try
		{
			o.put(k, v);
		} catch (JSONException e)
		{
			// Turns org.json's checked exception into an unchecked one naming the key.
			throw new IllegalArgumentException(k, e);
		}
	}

	//the object that holds the path less its last <skip> keys
	JSONObject walk(String path, int skip, boolean make)
	{
		// Keys can't contain dots; "[0000]" is a plain key. For "a.b.c" with skip 1, the walk
		// visits a and b and returns b's object.
		String[] ks = path.split("\\.");
		JSONObject o = _o;
		// Without make, the first missing segment turns o to null and ends the walk.
		for (int i = 0; o != null && i < ks.length - skip; i++)
		{
			JSONObject n = o.optJSONObject(ks[i]);
			// optJSONObject also returns null for a non-object value, so with make that value is
			// replaced by a new empty object.
			if (n == null && make) put(o, ks[i], n = new JSONObject());
			o = n;
		}
		return o;
	}

	static String last(String path)
	{
		// A path with no dot yields the whole path, since lastIndexOf gives -1.
		return path.substring(path.lastIndexOf('.') + 1);
	}

	public String get(String path)
	{
		JSONObject o = walk(path, 1, false);
		// Missing paths read as "". Numbers and other non-string values come back as their string
		// form.
		return o == null ? "" : o.optString(last(path));
	}

	public int getInt(String path)
	{
		try
		{
			// "" or non-numeric text gives 0, as in getInt("a.b") on an empty tree.
			return Integer.parseInt(get(path));
		} catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void set(String path, String v)
	{
		put(walk(path, 1, true), last(path), v);
	}

	public TreeNode node(String path)
	{
		// Skip 0 creates every segment, so the returned view always exists.
		return new TreeNode(walk(path, 0, true));
	}

	public void copy(TreeNode src)
	{
		// The JSON round trip snapshots src before clear. Copying a node onto itself, as in
		// t.copy(t), therefore keeps its content.
		JSONObject o = new TreeNode(src.toJson())._o;
		clear();
		for (Iterator<String> i = o.keys(); i.hasNext(); )
		{
			String k = i.next();
			put(_o, k, o.opt(k));
		}
	}

	public void clear()
	{
		// Empties the object in place, so views sharing it see it empty too.
		for (Iterator<String> i = _o.keys(); i.hasNext(); )
		{
			i.next();
			i.remove();
		}
	}

	public String toJson()
	{
		return _o.toString();
	}
}
