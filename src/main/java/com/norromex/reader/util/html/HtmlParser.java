/*
 * Collects the image URLs of an HTML string in document order, one per img tag, preferring
 * data-src over src and trimming escaped quotes.
 */
package com.norromex.reader.util.html;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {

    public static List<String> getImageUrlList(String html) {
        List<String> imgList = new ArrayList<String>();
        Document doc = Jsoup.parse(html);
        Elements imgElements = doc.getElementsByTag("img");
        for (Element e : imgElements) {
            String imgUrl = null;
            if(e.hasAttr("data-src")){
                imgUrl = rawUrlEdit(e.attr("data-src"));
            }else{
                imgUrl = rawUrlEdit(e.attr("src"));
            }
            imgList.add(imgUrl);
        }
        return imgList;
    }

    /**
     * Strips a leading backslash-quote and, when the text ends with a quote, its last two
     * characters, so \"a.jpg\" becomes a.jpg; a missing attribute arrives as an empty string.
     */
    private static String rawUrlEdit(String fakeUrl) {
        
        String trueUrl = fakeUrl;
        if(fakeUrl.startsWith("\\\"")){
            trueUrl = trueUrl.substring(2);
        }
        if(trueUrl.endsWith("\"")){
            trueUrl = trueUrl.substring(0,trueUrl.length()-2);
        }
        return trueUrl;
    }

}
