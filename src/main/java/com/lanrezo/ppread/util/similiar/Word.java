/*
 * Holds a string with its pinyin in two forms, with tone numbers and without tones, syllables
 * separated by commas, so that compareTo can measure how far two words sound apart.
 */
package com.lanrezo.ppread.util.similiar;

import com.github.stuxuhai.jpinyin.PinyinException;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

public class Word implements Comparable {
    private String word;
    private String pinyin1;// 有声调的拼音
    private String pinyin2;// 无声调的拼音

    public Word(String word) throws PinyinException {
        this.word = word;
        // 有音标的拼音，音标用数字表示
        pinyin1 = PinyinHelper.convertToPinyinString(word, ",", PinyinFormat.WITH_TONE_NUMBER);
        // 无音标的拼音
        pinyin2 = PinyinHelper.convertToPinyinString(word, ",", PinyinFormat.WITHOUT_TONE);
    }

    /**
     * Not an ordering: returns the sum of both pinyin edit distances, never negative, and 0 for
     * any object that is not a Word.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof Word) {
            Word word = (Word) o;
            return SimiliarCompare.getEditDistance(pinyin1, word.pinyin1) + SimiliarCompare.getEditDistance(pinyin2, word.pinyin2);
        }
        return 0;
    }

    @Override
    public String toString() {
        return word;
    }
}
