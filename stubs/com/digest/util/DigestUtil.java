/* Stand-in for the unserved digest helper com.digest.util.DigestUtil: SHA-1 hex through commons-codec. */
package com.digest.util;

import org.apache.commons.codec.digest.DigestUtils;

public class DigestUtil {

    /** The SHA-1 of s (UTF-8) as lower-case hex. */
    public static String digest(String s) {
        return DigestUtils.sha1Hex(s);
    }
}
