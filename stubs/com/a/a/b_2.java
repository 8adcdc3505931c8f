/* Stand-in for the unserved digest helper the app calls under the shrunk name com.a.a.b_2: SHA-1 and MD5
 * hex through commons-codec. */
package com.a.a;

import org.apache.commons.codec.digest.DigestUtils;

public class b_2 {

    /** The SHA-1 of s (UTF-8) as lower-case hex. */
    public static String a(String s) {
        return DigestUtils.sha1Hex(s);
    }

    /** The MD5 of s (UTF-8) as lower-case hex. */
    public static String b(String s) {
        return DigestUtils.md5Hex(s);
    }
}
