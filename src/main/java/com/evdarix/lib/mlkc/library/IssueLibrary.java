/*
 * Loads the issue list from a JSON file on external storage and keeps a single process-wide
 * instance. getInstance loads it on first use from the data file, and falls back to the backup
 * file if reading or parsing the data file throws. parse turns the "issues" array into Issue
 * objects. Lookups by mid hold the same lock used for loading.
 */
package com.evdarix.lib.mlkc.library;

import android.content.Context;
import android.os.Environment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueLibrary
{
	private final static Object LOCK = new Object();
	private static transient IssueLibrary instance;
	
	private final List<Issue> issues = Collections.synchronizedList(new ArrayList<Issue>());
	
	protected static IssueLibrary parse(JSONObject json)
	{
		IssueLibrary library = new IssueLibrary();
		
		try
		{
			// A JSONException from a missing key or a bad entry stops the loop but still returns
			// the library with the issues parsed so far.
			JSONArray jsonIssues = json.getJSONArray("issues");
			
			if ( jsonIssues != null )
			{
				for ( int i=0; i< jsonIssues.length(); i++)
					library.issues.add(new Issue(jsonIssues.getJSONObject(i)));
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return library;
	}
	
	public List<Issue> getIssues()
	{
		return issues;
	}
	
	public static IssueLibrary getInstance(Context context)
	{
		// If loading returned null, instance stays null and the next call tries to load again.
		if ( instance != null )
			return instance;
		
		synchronized (LOCK)
		{
			instance = loadFromStorage(context);
			return instance;
		}
	}
	
	public Issue getIssueByMid(String mid)
	{
		synchronized (LOCK)
		{
			for ( Issue issue : issues )
			{
				if (issue.getMid() != null && issue.getMid().equals(mid))
					return issue;
			}
			
			return null;
		}
	}
	
	private static IssueLibrary loadFromStorage(Context context)
	{
		String state = Environment.getExternalStorageState();
		// Reading works with the volume mounted either read-write or read-only.
		boolean hasPermission = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		
		if (hasPermission)
		{
			try
			{
				InputStream is = new FileInputStream(getDataPath(context));
				Writer writer = new StringWriter();
				IOUtils.copy(is, writer, "utf8");

				return IssueLibrary.parse(new JSONObject(writer.toString()));
			}
			catch (Throwable e)
			{
				// fall back to the backup file
				try
				{
					InputStream is = new FileInputStream(getBackupPath(context));
					Writer writer = new StringWriter();
					IOUtils.copy(is, writer, "utf8");

					return IssueLibrary.parse(new JSONObject(writer.toString()));
				}
				catch (Throwable ex)
				{
					// Reaching here means both files failed, so null is returned below.
					ex.printStackTrace();
				}
			}
		}
			
		return null;
	}
	
	public static String getDataPath(Context context)
	{
		// The data file and the backup file sit side by side in the app's external files
		// directory.
		return context.getExternalFilesDir(null) + "/library.data";
	}
	
	public static String getBackupPath(Context context)
	{
		return context.getExternalFilesDir(null) + "/library.backup.data";
	}
}
