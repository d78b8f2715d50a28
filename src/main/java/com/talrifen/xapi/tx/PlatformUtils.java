package com.talrifen.xapi.tx;

import com.talrifen.xapi.util.StringUtils;

public class PlatformUtils 
{
    /** 
     * Splits a line at the first separator into a trimmed key and value.
     * 
     * @return string array of (key, value), or null if the line is empty or has no separator
     */
    public static String[] splitKeyAndValue(String line, char separator)
    {
            
        if(StringUtils.isEmpty(line)) 
            return null;
                    
        int index = line.indexOf(separator);
        

        if(index == -1) return null;
        
        String key = line.substring(0,index).trim();
        // Only the first separator splits the line, so later ones stay in the value; "a=b=c" gives
        // key "a" and value "b=c".
        String value = line.substring(index+1).trim();
        
        return new String[]{key, value};
    }

    public static String getHttpContentType(String type, String encoding)
    {
        if("PlatformXml".equals(type) || "MiXml".equals(type)) {
            return (encoding == null) ? "text/xml" :
                "text/xml; charset=" + encoding;
        } else if("PlatformHtml".equals(type) || "PlatformSsv".equals(type) || 
                  "PlatformSsvExt".equals(type)) {            
            return (encoding == null) ? "text/html" :
                "text/html; charset=" + encoding;
        } else if("PlatformBinary".equals(type) || "MiBinary".equals(type) ) { 
            // Binary types carry no charset, so the encoding is ignored here.
            return "application/octet-stream";
        }
        
        // Any other type, including null, falls back to XML.
        return (encoding == null) ? "text/xml" : "text/xml; charset=" + encoding;
    }

    private PlatformUtils()
    {
    }
}
