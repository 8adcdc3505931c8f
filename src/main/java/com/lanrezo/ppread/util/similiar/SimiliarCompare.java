/*
 * Scores how alike two strings sound by turning both into pinyin and summing edit distances; a
 * lower score means more alike.
 */
package com.lanrezo.ppread.util.similiar;

import com.github.stuxuhai.jpinyin.PinyinException;

public class SimiliarCompare {

    private static int Minimum(int a, int b, int c) {
        int min = a;
        if (b < min)
            min = b;
        if (c < min)
            min = c;
        return min;
    }

    /**
     * @Title: compare
     * @Description: 比较两个字符串的相似度
     */
    public static int compare(String str1, String str2) {
        try {
            // Returns 0 for identical pinyin; -1 marks a failed pinyin conversion, since real
            // scores are never negative.
            Word word1 = new Word(str1);
            Word word2 = new Word(str2);
            return word1.compareTo(word2);
        } catch (PinyinException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 编辑距离算法核心代码
     */
    public static int getEditDistance(String str1, String str2) {
        // Levenshtein distance: dif[i][j] holds the fewest single-character inserts, deletes or
        // substitutions turning the first i characters of str1 into the first j of str2; e.g.
        // "kitten" and "sitting" give 3. Null input throws.
        int len1 = str1.length();
        int len2 = str2.length();
        if (len1 == 0) {
            return len2;
        } else if (len2 == 0) {
            return len1;
        }

        int[][] dif = new int[len1 + 1][len2 + 1];
        for (int a = 0; a <= len1; a++) {
            dif[a][0] = a;
        }
        for (int a = 0; a <= len2; a++) {
            dif[0][a] = a;
        }
        int temp;
        for (int i = 1; i <= len1; i++) {
            char ch1 = str1.charAt(i - 1);
            for (int j = 1; j <= len2; j++) {
                char ch2 = str2.charAt(j - 1);
                if (ch1 == ch2) {
                    temp = 0;
                } else {
                    temp = 1;
                }
                dif[i][j] = Minimum(dif[i - 1][j] + 1, dif[i][j - 1] + 1, dif[i - 1][j - 1] + temp);
            }
        }
        return dif[len1][len2];
    }
}
