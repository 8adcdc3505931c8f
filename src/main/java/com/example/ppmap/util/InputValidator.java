package com.example.ppmap.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks and cleans what the user types into the app's forms.
 */
public class InputValidator {

    /** A mainland mobile number: 11 digits starting with 13 to 19. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isValidPhone(String phone) {
        // Trimmed before matching, so " 13800000000 " is valid; null never is.
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }

    /** True when the text holds an emoji (a character outside the basic plane, or a symbol/dingbat). */
    public static boolean containsEmoji(String text) {
        if (text == null) {
            return false;
        }
        // Steps by code point, so a surrogate pair is tested once as one character.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // The variation selector FE0F, the zero-width joiner 200D and the combining keycap
            // 20E3 also count, as parts of composed emoji.
            if (cp > 0xFFFF || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x2B00 && cp <= 0x2BFF)
                    || cp == 0xFE0F || cp == 0x200D || cp == 0x20E3) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /** The text without surrounding white space ("" for null). */
    public static String sanitize(String text) {
        return text == null ? "" : text.trim();
    }

    /** The sanitized text in lower case, e.g. for flags stored as "true"/"false". */
    public static String normalize(String text) {
        // Locale.ROOT gives the same result on every device language, e.g. "I" lowers to "i" even
        // under Turkish rules.
        return sanitize(text).toLowerCase(Locale.ROOT);
    }
}
