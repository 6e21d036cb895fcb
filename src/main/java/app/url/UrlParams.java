package app.url;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlParams {
	public static String getQueryParam(String query, String param) {
		String value;
		int idx= query.indexOf(param);
		// Occurrences inside another name or a value are skipped: the name follows '?' or '&'.
		while( idx > 0 && query.charAt(idx-1) != '?' && query.charAt(idx-1) != '&') {
			idx= query.indexOf(param, idx+1);
		}
	 	// The first such occurrence is checked; it must start after index 0 and be followed
	 	// directly by '='.
	 	if( idx > 0 && idx+param.length() < query.length() && query.charAt(idx+param.length())=='=') {
	 		int sidx = idx+param.length()+1;
	 		int eidx = query.indexOf("&", sidx);
	 		if( eidx > 0) {
	 			value = query.substring(sidx, eidx);
	 		} else {
				value = query.substring(sidx);
	 		}
	 		try {
	 			// Percent escapes and '+' are decoded as UTF-8, e.g. "a%20b+c" becomes "a b c".
	 			value = URLDecoder.decode(value, "UTF-8");
	 		} catch (UnsupportedEncodingException e) {
	 			throw new RuntimeException(e);
			}
	 	} else {
	 		value = null;
	 	}
	 	
	 	return value;
	}
}
