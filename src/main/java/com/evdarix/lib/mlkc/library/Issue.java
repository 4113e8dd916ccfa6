/*
 * Builds a fixed issue record from a JSON object and finds where its downloaded content lives on
 * external storage. The constructor reads mid, product id, status, progress and preview flag.
 * getLocalPath opens a content package in the issue's download directory, using a key store shared
 * by all issues, and returns the path of its first product, or null on any failure.
 */
package com.evdarix.lib.mlkc.library;

import android.content.Context;

import com.evdarix.foundation.ContentKeyFactory;
import com.evdarix.foundation.ContentKeys;
import com.evdarix.foundation.ContentPackage;

import org.json.JSONException;
import org.json.JSONObject;

public final class Issue
{
	private final String mid;
	private final String productId;
	private final String status;
	private final float progress;
	private final boolean preview;

	
	public Issue(JSONObject json) throws JSONException
	{
		this.mid = json.getString("mid");
		this.productId = json.getString("product_id");

		String jsonStatus = json.getString("status");

		// Any status outside this list becomes "none", so getStatus returns only one of nine
		// values.
		switch (jsonStatus)
		{
			case "available":
			case "downloadable":
			case "downloading":
			case "installable":
			case "installing":
			case "paused":
			case "queued":
			case "purchasing":
			{
				this.status = jsonStatus;
			} break;

			default:
			{
				this.status = "none";
			}

		}
		// Concatenating with "" lets progress arrive as a number or a string, e.g. 0.5 or "0.5"
		// both give 0.5f.
		this.progress = Float.valueOf("" + json.get("progress"));
		this.preview = json.getBoolean("is_preview");
	}

	private static ContentKeys store;
	
	private static ContentKeys getStore(Context context)
	{
		if ( store == null )
			store = ContentKeyFactory.create(context);
		
		return store;
	}
	
	public String getMid()
	{
		return mid;
	}

	public String getStatus()
	{
		return status;
	}
	
	public String getDownloadDir(Context context)
	{
		// For mid "42" this gives <external files dir>/downloadedIssues/issue42.
		return context.getExternalFilesDir(null) + "/downloadedIssues/issue" + mid;
	}
	
	public String getLocalPath(Context context)
	{
		try
		{
			ContentPackage content = new ContentPackage(getStore(context), getDownloadDir(context));
			return content.getManifest().getProducts()[0].getUri().getPath();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
