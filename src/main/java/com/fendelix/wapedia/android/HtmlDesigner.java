package com.fendelix.wapedia.android;

import android.text.TextUtils;

/**
 * Builds one HTML page in a buffer; call clear() before starting a new page.
 */
public class HtmlDesigner
{
	private String css = null;
	private String theme = "white";
	
	WapediaConfig wapediaconfig = null;
	
	private StringBuffer output = new StringBuffer();
	
	public HtmlDesigner(WapediaConfig wapediaconfig)
	{
		this.wapediaconfig = wapediaconfig;
	}
	
	/**
	 * Creates HTML header with linked stylesheet
	 * and sets viewport with max-zoom to display it correctly
	 */
	public void addHtmlHeader()
	{
		// Firmware 7 and up uses a viewport as wide as the screen; older versions fix the zoom at
		// 1/density so pixel sizes come out right. Example: density 1.5 gives scale 0.667.
		if(this.wapediaconfig.getFirmwareVersion() >= 7)
		{
			// Firmware >= Android 2.2
			addHtml("<html><head>"+ 
					// add stylesheet-link
					((this.css != null)?("<link rel='stylesheet' type='text/css' href='"+ this.css+ "'/>"):"")+
					"<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>"+
					// viewport width in screen pixels
					"<meta name=\"viewport\" content=\"width=" +this.wapediaconfig.getResX()+ "\">"+
					"</head><body>");			
		}
		else
		{
			// Firmware < Android 2.2
			// calculate the correct scaling, that pixel-based fonts are rendered correctly
			double scale = 1.0f / this.wapediaconfig.getResDensity(); 
			
			addHtml("<html><head>"+ 
					// add stylesheet-link
					((this.css != null)?("<link rel='stylesheet' type='text/css' href='"+ this.css+ "'/>"):"")+
					"<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>"+
					// fix the zoom to the density-dependent scale
					"<meta name=\"viewport\" content=\"width=device-width, initial-scale="+scale+
					", minimum-scale="+scale+", maximum-scale="+scale+"\">"+
					"</head><body>");
		}
    
	}
	
	/**
	 * Adds HTML footer
	 */
	public void addHtmlFooter()
	{
		addHtml("</body></html>");
	}
	/**
	 * Adds a spacer of the configured top spacing
	 */
	public void addTopSpacer()
	{
		addHtml("<div style='height:"+ this.wapediaconfig.getSpacingTop()+ "px'>&nbsp;</div>");
	}
	
	/**
	 * Adds passed HTML to buffer
	 * @param html
	 */
	public void addHtml(String html)
	{
		output.append(html);
	}

	/**
	 * Adds passed text in "touch bar" to buffer
	 * 
	 * @param title
	 * @param url
	 * @param subtext
	 * @param image
	 */
	public void addBar(String title, String url, String subtext, String image)
	{
		String bar = "";
		if(this.theme.equals("black"))
		{
			bar = "androidbar_black.png";
		}
		else
		{
			bar = "androidbar.png";
		}
		
		// strip the "javascript:" prefix from javascript links
		if (url.length() > 13 && url.substring(0, 11).equals("javascript:"))
		{	
			// add "touch bar" basetext
			addHtml("<a href='"+ TextUtils.htmlEncode(url.substring(11))+ "'>"+
					"<div class='touch_bar' style='height:"+ 45*this.wapediaconfig.getResDensity()+"px'>");
		}
		else
		{
			// add "touch bar" basetext
			addHtml("<a href='"+ TextUtils.htmlEncode(url)+ "'>"+
					"<div class='touch_bar' style='height:"+ 45*this.wapediaconfig.getResDensity()+"px'>");
		}
		
		// add "touch bar" text
		addHtml("<div class='touch_bar_text'>"+ TextUtils.htmlEncode(title)+
				((subtext != null)?("<br/>"+"<span class='touch_bar_subtext'>"+TextUtils.htmlEncode(subtext)+"</span>"
						):"")+"</div>"+
				"</div></a>"+
				"<div><img src='/pics/"+ bar+ "' style='width:100%; height:1px'/></div>");
	}
	
	
	/**
	 * Adds a list headline
	 * 
	 * @param title
	 */
	public void addHeadline(String title)
	{
		// Unlike addBar, the title is not HTML-encoded here, so callers must pass text that is
		// already valid HTML.
		addHtml("<div class=\"touch_listheader\"><span class=\"touch_bar_text\">"+title+"</span></div>");
	}
	
	/**
	 * Returns complete HTML source code as String
	 * @return
	 */
	public String getOutput()
	{
		return output.toString();
	}
	
	/**
	 * Deletes the contents of the HTML StringBuffer
	 */
	public void clear()
	{
		output = new StringBuffer();
	}

	/**
	 * CSS-Link
	 * @param newcss
	 */
	public void setCss(String newcss)
	{
		css = newcss;
	}
	
	/**
	 * Sets the theme (="black","white") as variable
	 * @param newtheme
	 */
	public void setTheme(String newtheme)
	{
		this.theme = newtheme;
	}
	
}
