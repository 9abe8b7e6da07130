/*
 * Turns article HTML into a page that loads its stylesheet and scripts from local files.
 * removeDummyStyles parses a fragment with jsoup, strips styling, turns data-src images into
 * lazy-load placeholders, prunes empty wrappers and returns the body part. The string pieces fit
 * together as head, cleaned body, end: the head opens body and loads jQuery and the lazyload
 * plugin, and the end runs the plugin on every img and closes the page.
 */
package com.norromex.reader.util.html;

import android.util.Log;

import com.norromex.reader.download.CacheManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlEditor {
	

	public static final String HTML_END = "</body></HTML>";

	public static final String HTML_LOCAL_LAZY_LOAD = "<script src=\"file:///android_asset/jquery.lazyload.js\" ></script>";

	public static final String HTML_CSS_ATTR = "\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>";

	public static final String HTML_LOCAL_JQUERY = "<script src=\"file:///android_asset/jquery-1.7.2.min.js\" ></script>";

	public static final String HTML_LOCAL_LAZY_LOAD_SCRIPT = "<script type=\"text/javascript\">$('img').lazyload({});</script>";

	public static final String HTML_HEAD = "<HTML><HEAD>"+
		"<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=0\"/>"+
		"<LINK href=\"file://";
	
	public static String removeDummyStyles(String strHtml){

		Document doc = Jsoup.parse(strHtml);
		Elements es = doc.getAllElements();
		for (Iterator iterator = es.iterator(); iterator.hasNext();) {
			Element e =  (Element) iterator.next();
			e.removeAttr("style");
			e.removeAttr("class");
		}



		Elements imgDataElements = doc.getElementsByAttribute("data-src");
		for(Iterator iter = imgDataElements.iterator(); iter.hasNext();){
			
			Element imgDataElem = (Element) iter.next();
			// Set after the style and class strip above so the lazy class survives; the real URL
			// moves to data-original for the lazyload plugin, and the grey asset shows until the
			// plugin runs.
			imgDataElem.attr("class", "lazy");
			String imgUrl = imgDataElem.attr("data-src");
			imgDataElem.attr("data-original", imgUrl);
			imgDataElem.removeAttr("data-src");

			imgDataElem.attr("src", "file:///android_asset/grey.png");
		}
		
		// Each Elements list here is gathered before its loop starts, so removing nodes inside a
		// loop does not upset the iteration.
		Elements brElements = doc.getElementsByTag("br");
		for(Iterator iterator = brElements.iterator(); iterator.hasNext();){
			Element e = (Element) iterator.next();
			Element p = e.parent();
			// children() counts only elements, so the parent's own text is checked too: only a
			// parent holding nothing but the br is removed.
			if(p.children().size() == 1 && !p.hasText()){
				p.remove();
			}
		}
		
		Elements tableElements = doc.getElementsByTag("table");
		for (Iterator iterator = tableElements.iterator(); iterator.hasNext();) {
			Element table = (Element) iterator.next();
			table.removeAttr("width");
		}
		
		// Spans are pruned before paragraphs, so <p><span> </span></p> loses its span here and
		// then, now empty, the paragraph below.
		Elements spanElements = doc.getElementsByTag("span");
		for (Iterator iterator = spanElements.iterator(); iterator.hasNext();) {
			Element span = (Element) iterator.next();
			String pContent = span.html().trim();
			if(pContent.length() == 0){
				span.remove();
			}
			else if(pContent.length() == 2){
				byte[] buf = pContent.getBytes();
				Log.e("html", String.format("%02X", buf[0]));
				if( buf[0] == -29 || buf[0] == -128 ){
					span.remove();
				}
				
			}
		}
		
		Elements pElements = doc.getElementsByTag("p");
		for (Iterator iterator = pElements.iterator(); iterator.hasNext();) {
			Element p = (Element) iterator.next();
			String pContent = p.html().trim();
			if(pContent.length() == 0){
				p.remove();
			}
			else if(pContent.length() == 2){
				byte[] buf = pContent.getBytes();
				Log.e("html", String.format("%02X", buf[0]));
				if( buf[0] == -29 || buf[0] == -128 ){
					p.remove();
				}
				
			}
		}
		
		String htmlContentAfterParsing = doc.toString(); 
		// The result keeps the opening <body> tag and stops before </body>; if either tag is not
		// found, the whole serialized document is returned.
		int htmlClassStart = htmlContentAfterParsing.indexOf("<body>");
		int htmlClassEnd = htmlContentAfterParsing.indexOf("</body>");
		if(htmlClassStart > 0 && htmlClassEnd > 0){
			htmlContentAfterParsing = htmlContentAfterParsing.substring(htmlClassStart, htmlClassEnd);
		}
		return htmlContentAfterParsing;
	}

	public static String addHeadWithLocalCss(String bodyHTML,String cssUrl){
		return bodyHTML+
			HTML_HEAD+
			CacheManager.SharedManager().articleFileCache.get(cssUrl).getAbsolutePath() +
			HTML_CSS_ATTR +
			HTML_LOCAL_JQUERY+
			HTML_LOCAL_LAZY_LOAD;
	}
	
	public static String addEndWithLazyLoad(String htmlBeforeEnd){

		return htmlBeforeEnd +
		HTML_LOCAL_LAZY_LOAD_SCRIPT +
			HTML_END;
	}

	/**
	 * Reads the whole stream as UTF-8 and appends the cleaned fragment to bodyHTML; a read failure
	 * returns null instead, so callers must check for it.
	 */
	public static String addBodyFragmentInputStreamToString(String bodyHTML,InputStream bodyContentStream){
		
		try {

            String bodyFragmentPureHtml = IOUtils.toString(bodyContentStream, "UTF-8");
            
			bodyHTML += removeDummyStyles(bodyFragmentPureHtml);
            
        } catch (IOException e) {
            e.printStackTrace();
			bodyHTML = null;
        }
		return bodyHTML;
	}
}
