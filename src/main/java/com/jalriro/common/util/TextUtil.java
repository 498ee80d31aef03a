/*
 * Collects string helpers for byte sizes, URLs, simple wildcard matching and MD5 digests. The URL
 * helpers parse with Android's Uri, and several return null, the input or false on null or empty
 * arguments instead of failing.
 */
package com.jalriro.common.util;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TextUtil {

    /**
     * Uses 1024-based units and strict comparisons, so exactly 1048576 bytes is still "1024KB". GB
     * and MB keep one decimal and drop a trailing ".0": 1610612736 gives "1.5GB" and 2147483648
     * gives "2GB". KB truncates, so 1536 gives "1KB", and 1024 or less stays in bytes.
     */
    public static String formatSize(long size)
    {
        if (size > 1024 * 1024 * 1024)
        {
            // Locale.US fixes '.' as the decimal separator, which the ".0" check below depends on.
            DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
            String string = decimalFormat.format(size / 1024d / 1024d / 1024d);
            if (string.endsWith(".0"))
            {
                string = string.substring(0, string.length() - 2);
            }
            return string + "GB";

        } else if (size > 1024 * 1024)
        {

            DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
            String string = decimalFormat.format(size / 1024d / 1024d);

            if (string.endsWith(".0"))
            {
                string = string.substring(0, string.length() - 2);
            }
            return string + "MB";

        } else if (size > 1024)
        {
            long kb = (long)(size/1024d);
            return kb + "KB";
        } else
        {
            return size + "B";
        }
    }

    public static String resolveUrl(String parentUrl, String sourceUrl) {
        if(StringUtils.isEmpty(sourceUrl)) {
            return null;
        }

        if(StringUtils.isEmpty(parentUrl)) {
            return sourceUrl;
        }

        parentUrl=parentUrl.trim();
        sourceUrl=sourceUrl.trim();


        if(sourceUrl.startsWith("http")) {
            return sourceUrl;
        }
        else if(sourceUrl.startsWith("/")) {
            Uri uri=UriHelper.toUri(parentUrl);
            int port = uri.getPort();
            String portStr=port > 0 ? ":" + port : "";

            return uri.getScheme()+"://"+ uri.getHost()+ portStr + sourceUrl;
        }
        else {
            Uri uri=UriHelper.toUri(parentUrl);
            int port = uri.getPort();
            String portStr=port > 0 ? ":" + port : "";

            // a parent without a path stands for the site root
            String base=uri.getScheme()+"://"+ uri.getHost()+portStr+StringUtils.defaultIfEmpty(uri.getPath(), "/");
            return base.substring(0,base.lastIndexOf("/"))+"/"+sourceUrl;
        }
    }

    public static String getFileName(String url) {
        Uri uri=Uri.parse(url);
        String[] frag = uri.getPath().split("/");
        // the root path "/" has no segment
        return frag.length == 0 ? "" : frag[frag.length-1];
    }

    public static boolean isHttpUrl(String str) {
        if(str==null) {
            return false;
        }
        return str.startsWith("http://") || str.startsWith("https://");
    }

    /**
     * With a '*', the pattern becomes a regex in which each '*' matches any run of characters and
     * the whole text must match; for example, "img*.png" matches "img01.png". Other characters
     * keep their regex meaning, so '.' matches any character. Without '*', this is a plain
     * substring test.
     */
    public static boolean matchesPattern(String pattern, String text) {
        if(pattern==null || text==null) {
            return false;
        }

        if(pattern.contains("*")) {
            pattern = pattern.replace("*", ".*?");
            Matcher matcher = Pattern.compile(pattern).matcher(text);

            return matcher != null && matcher.matches();
        }
        else {
            return text.contains(pattern);
        }

    }

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length*2);
            // Each byte is written as two lowercase hex digits, with a leading zero for values
            // below 16, so the 16-byte digest always becomes 32 characters.
            for (byte messageDigestByte : messageDigest) {
                int digestByte = messageDigestByte & 0xff;
                if(digestByte<16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(digestByte));
            }
            return hexString.toString();
        } catch(NoSuchAlgorithmException e) {
            // This shouldn't ever happen.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch(UnsupportedEncodingException e) {
            // This shouldn't ever happen.
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Rebuilds the query from the parsed one, keeping every other key with all its values, which
     * appendQueryParameter encodes again. Removing b from "a=1&b=2&a=3" gives "a=1&a=3". Null
     * arguments return uri unchanged.
     */
    public static String removeQueryParam(String uri, String param) {
        if(uri==null || param==null) {
            return uri;
        }

        Uri uriObj=Uri.parse(uri);

        Uri.Builder builder = uriObj.buildUpon();

        // remove all current query params
        builder.clearQuery();

        Set<String> keys = uriObj.getQueryParameterNames();
        for(String key:keys) {
            if(!key.equals(param)) {
                List<String> values=uriObj.getQueryParameters(key);
                for(String value:values) {
                    builder.appendQueryParameter(key, value);
                }
            }
        }

        return builder.build().toString();
    }

    /**
     * Applies form encoding in UTF-8, so a space becomes "+"; if the charset is rejected, str is
     * returned unencoded.
     */
    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
}
