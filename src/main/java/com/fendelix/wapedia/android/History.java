package com.fendelix.wapedia.android;

import java.util.Enumeration;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back-navigation stack of URLs, with the current page on top.
 */
public class History {

	private Stack<HistoryItem> history = new Stack<HistoryItem>();
	
	private boolean ignoreNextEntry = false;
	
	public class HistoryItem
	{
		private String url = null;
		private int scrollY = 0;
			
		public HistoryItem(String url)
		{
			this.url = url;
		}
		
		/**
		 * @param url
		 * @param ScrollY
		 */
		public HistoryItem(String url, int ScrollY)
		{
			this.url = url;
			this.scrollY = ScrollY;
		}

		/**
		 * 
		 * @return
		 */
		public String getUrl()
		{
			return url;
		}
		
		/**
		 * 
		 * @return
		 */
		public int getScrollY()
		{
			return scrollY;
		}
	}
	
	/**
	 * 
	 * 
	 * @return HistoryItem
	 */
	public HistoryItem pop()
	{
		HistoryItem tmphist = null;
		HistoryItem tmphist2 = null;
		
		// return null (error)
		if (history.isEmpty())return null;	
		
		// Takes off the current page; if the page below it has the same URL it is removed too, so
		// going back never lands on the same page again.
		tmphist = history.pop();
		
		if(!history.isEmpty())
		{
			tmphist2 = history.lastElement();
			
			// ignore if current page equals top element in stack
			if (tmphist2 != null && tmphist2.getUrl() != null && tmphist != null && tmphist.getUrl() != null)
			{
				if(tmphist2.getUrl().equals(tmphist.getUrl()))
				{
					history.pop(); // ..then pop again to get the last page
				}
			}
		}
		return tmphist; // return
	}
	
	/**
	 * Adds Url to history
	 * 
	 * @param url
	 */
	public void push(String url, int ScrollY)
	{	
		// skip blank pages (empty string)
		if (url == null || url.equals("") || url.startsWith("javascript"))
		{
			return; // <- abort
		}
		
		// Used to skip one push, for example when loading a page that was just popped; the flag is
		// cleared by that push, and blank or javascript URLs don't use it up.
		if(ignoreNextEntry)
		{
			ignoreNextEntry = false;
			return;
		}
		
		// remove the url in case it already exists on top
		removeUrlFromTop(url);
		
		// add current page to history
		history.push(new HistoryItem(url, ScrollY));
	}
	
	/**
	 * Removes a given url from the top of the stack
	 * @param url
	 */
	public void removeUrlFromTop(String url)
	{
		HistoryItem hist = null;
		
		// no history entries - nothing to do!
		if (history.isEmpty() || url == null) return;  
		
		hist = history.lastElement();
		if (hist != null && hist.getUrl() != null)
		{
			if(hist.getUrl().equals(url))
			{
				history.pop(); // top element IS the new url - remove/pop it from top
			}
		}
	}
	
	/**
	 * Returns true if history is empty
	 * 
	 * @return boolean
	 */
	public boolean isEmpty()
	{
		return history.isEmpty();
	}
	
	/**
	 * Returns true if back is allowed
	 * 
	 * @return boolean
	 */
	public boolean canGoBack()
	{
		return !isEmpty();
	}
	
	/**
	 * Calling this method makes the next push be skipped
	 */
	public void ignoreNextEntry()
	{
		ignoreNextEntry = true;
	}

	
	/**
	 * For saving data
	 * @return JSONObject containing all data
	 */
	public JSONObject toJSONObject()
	{
	    JSONObject json = new JSONObject();
	    int i = 0;
		Enumeration<HistoryItem> e = history.elements();
	    while(e.hasMoreElements())
	    {
	    	try 
	    	{
				json.put(i+"", e.nextElement().getUrl());
				i++;
			} 
	    	catch (JSONException e1)
	    	{}
	    }
		return json;
	}
	/**
	 * For restoring data
	 * @param json JSONObject containing all data
	 */
	public void fromJSONObject(JSONObject json)
	{
	    int i = 0;
	    
	    // initialize / clear history
	    history.clear();
	    
	    // Reads keys from 0 up and stops at the first missing key. A value that isn't a string
	    // never increments i, so the loop would not end.
	    while(json.has(i+""))
	    {
	    	try 
	    	{
				history.add(new HistoryItem(json.getString(i+"")));
				i++;
			} 
	    	catch (JSONException e1)
	    	{}
	    }
	}
	
	
}
