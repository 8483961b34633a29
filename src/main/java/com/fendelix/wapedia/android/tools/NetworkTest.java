/*
 * Runs a fixed set of four reachability probes and collects their outcomes as text. doNetworkTests
 * calls tryUrl on each URL in a fixed order and records each result through testSucceeded or
 * testFailed as "name:1" or "name:0" in the shared testResults list. getOverview then joins that
 * list. Entries are never removed, so repeated runs append further entries.
 */
package com.fendelix.wapedia.android.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

public class NetworkTest {
	LinkedList<String> testResults = new LinkedList<String>();

	/**
	 * Returns true only when the response body begins with the marker text. A malformed URL or any
	 * IOException, including a connect timeout, yields false.
	 */
	public boolean tryUrl(String url) {
		boolean ret=false;
		URL connectUrl;
		try {
			connectUrl=new URL(url);
		} catch (MalformedURLException e1) {
			return ret;
		}
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) connectUrl.openConnection();
			conn.setConnectTimeout(1000*10);
			// Redirects are not followed, so only the first responding host's own body is checked.
			conn.setInstanceFollowRedirects(false);
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(     is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
			conn.disconnect();
			if (sb.toString().startsWith("INORDNUNG")) {
				ret=true;
			}
		} catch (IOException e) {
		}
		return ret;
	}
	
	public void testSucceeded(String test) {
		testResults.add(test+":1");
	}
	public void testFailed(String test) {
		testResults.add(test+":0");		
	}
	
	public void doNetworkTests() {
		if (tryUrl("http://app.wikiportal.example/nowiki/index.php")) {
			testSucceeded("mobi");			
		} else {
			testFailed("mobi");
		}
		if (tryUrl("http://203.0.113.31/nowiki/index.php")) {
			testSucceeded("ip");
		} else {
			testFailed("ip");
		}
		if (tryUrl("http://ouoeuosnsvvzo.org/nowiki/index.php")) {
			testSucceeded("non");
		} else {
			testFailed("non");

		}
		if (tryUrl("http://fallback-host.example/test.html")) {
			testSucceeded("fl");			
		} else {
			testFailed("fl");
		}
	}
	
	/**
	 * Joins results with commas, e.g. "mobi:1,ip:0,non:0,fl:1" after one run; returns an empty
	 * string before any test.
	 */
	public String getOverview() {
		Iterator<String> itr = testResults.iterator();
		StringBuffer sb = new StringBuffer();
		while(itr.hasNext()) {
			String result = itr.next();
			sb.append(result);
			if (itr.hasNext()) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
}
