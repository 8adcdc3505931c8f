package com.lanrezo.ppread.util.similiar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimiliarCompareTest {

    /** The reader's voice commands take a distance of 0 or 1 (toned plus toneless pinyin) as a match. */
    @Test
    public void distanceOfPinyinWithAndWithoutTones() {
        assertEquals(0, SimiliarCompare.compare("过", "过"));
        assertEquals(1, SimiliarCompare.compare("国", "过"));   // guo2 / guo4: the tone alone
        assertEquals(1, SimiliarCompare.compare("推", "退"));
        assertTrue(SimiliarCompare.compare("周", "走") > 1);    // hence the reader's list of near-homophones
        assertTrue(SimiliarCompare.compare("你好", "过") > 1);
        // Plain Levenshtein distance: kitten to sitting is two substitutions and one insertion, 3,
        // and an empty string costs one per character.
        assertEquals(3, SimiliarCompare.getEditDistance("kitten", "sitting"));
        assertEquals(2, SimiliarCompare.getEditDistance("", "ab"));
    }
}
