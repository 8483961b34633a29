/*
 * Expands "__APP_REPLACE__<key>__" markers in an article's HTML buffer into snippets built from
 * the configuration. modifyArticle scans the buffer, asks replaceKeyword for each key, and puts
 * the rewritten copy in place of the buffer, which getText then returns. Values passed to
 * setReplacement are read only for the END_OF_HEAD key, so they must be set before modifyArticle
 * runs.
 */
package com.fendelix.wapedia.android.wapediacache;

import com.fendelix.wapedia.android.WapediaConfig;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleModifier {

    private StringBuffer text = null;
    private WapediaConfig wapediaconfig = null;
    
    /**
     * Extra values keyed by name; replaceKeyword reads only the "end_of_head" entry.
     */
    private HashMap<String, String> replacement = new HashMap<String, String>();
    
    public ArticleModifier(StringBuffer text, WapediaConfig wapediaconfig) {
        this.text = text;
        this.wapediaconfig = wapediaconfig;
    }
    
    /**
     * Unknown keys and an unset END_OF_HEAD give an empty string, which modifyArticle treats as
     * "leave the marker in the text".
     */
    public String replaceKeyword(String key) {
        String r;
        if (key.equals("SPACER_TOP")) {
            // For example, a top spacing of 20 gives "<div style='height:20px'></div>".
            r = "<div style='height:" + wapediaconfig.getSpacingTop() + "px'></div>";
        } else if (key.equals("SPACER_BOTTOM")) {
            r = "<div style='height:" + wapediaconfig.getSpacingBottom() + "px'></div>";
        } else if (key.equals("CSS_PARAMETERS")) {
            r = wapediaconfig.getCssParameters();
        } else if (key.equals("END_OF_HEAD")) {
            r = replacement.get("end_of_head");
            if (r != null) return r;
            r = "";
        } else {
            r = "";
        }
        return r;
    }   
    
    public void modifyArticle() {
        if (text != null) {
            // The reluctant ".*?" ends each match at the first "__" after the prefix, so
            // "__APP_REPLACE__SPACER_TOP__" matches as one marker.
            String REGEX_REPLACE = "__APP_REPLACE__.*?__";
            
            synchronized (text) {

                // Create a Pattern object
                Pattern p = Pattern.compile(REGEX_REPLACE);
                // Now create matcher object.
                Matcher m = p.matcher(text);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    // The 15-character prefix and the closing "__" are cut off, so
                    // "__APP_REPLACE__CSS_PARAMETERS__" gives "CSS_PARAMETERS", and
                    // "__APP_REPLACE____" gives an empty key.
                    String key = m.group().substring(15, m.group().length() - 2);
                    if (key == null || key.equals("")) continue;                    
                    String replacement = replaceKeyword(key);
                    // quoteReplacement keeps "$" and "\" in configuration values literal. A
                    // skipped match is still copied unchanged by the next appendReplacement or
                    // appendTail.
                    if (replacement != null && !replacement.equals("")) m.appendReplacement(sb, Matcher.quoteReplacement(replacement));                                
                }
                m.appendTail(sb);
                
                // The caller's original buffer is left unchanged, so the result must be read
                // through getText.
                text = sb;
            }
            
        }        
    }
    
    public StringBuffer getText() {
        return text;
    }

    public void setReplacement(String what, String value) {
        replacement.put(what, value);
    }
    
}
