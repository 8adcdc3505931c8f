/*
 * Checks TextPaginator against a TextView of fixed size. Plain text is cut into pages whose lines
 * fit the view's height and which join back to the input, and null text gives null. Each image
 * mark becomes its own entry, numbered in order from 0, which joins the current page while it fits
 * and otherwise starts the next one.
 */
package com.lanrezo.ppread.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextPaginatorTest {

    /**
     * Builds a 300 px wide TextView of the given height at text size 20 inside a set-up
     * Robolectric activity. Measuring and laying it out with EXACTLY specs gives the view that
     * size before it is paginated; an unmeasured view would report zero.
     */
    private TextView view(int height) {
        TextView view = new TextView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setTextSize(20);
        view.setLayoutParams(new ViewGroup.LayoutParams(300, height));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, height);
        return view;
    }

    @Test
    public void textIsCutIntoPagesThatFitTheView() {
        StringBuilder text = new StringBuilder();
        // 80 lines ending in a newline are far more than 400 px holds, so the text must spread
        // over more than two pages.
        for (int i = 0; i < 80; i++) {
            text.append("line ").append(i).append(" of the article text\n");
        }
        TextView view = view(400);
        List<List<String>> pages = new TextPaginator().paginate(view, text.toString());

        assertTrue(pages.size() > 2);
        StringBuilder joined = new StringBuilder();
        for (List<String> page : pages) {
            // Without image marks, each page holds a single string.
            assertEquals(1, page.size());
            joined.append(page.get(0));
            view.setText(page.get(0));
            // lines holding the page's characters (a final newline opens one more, empty line)
            int lines = view.getLayout().getLineForOffset(page.get(0).length() - 1) + 1;
            // Fitting means the bottom of the last line that holds the page's characters lies
            // within the 400 px height.
            assertTrue(view.getLayout().getLineBottom(lines - 1) <= 400);
        }
        // Joining the pages in order gives back the input exactly, so no character is lost,
        // doubled or moved.
        assertEquals(text.toString(), joined.toString());
        assertNull(new TextPaginator().paginate(view, null));
    }

    @Test
    public void imagesJoinThePageWhileTheyFitElseOpenANewOne() {
        // 300 px: "a" and the first image (170 dp) fit on page 1, the second opens page 2, "b" follows it
        List<List<String>> pages = new TextPaginator().paginate(view(300), "a<img><img>b");
        assertEquals(Arrays.asList(Arrays.asList("a", "0<img>"), Arrays.asList("1<img>", "b")), pages);

        // a mark at the start or the end still gives its image
        pages = new TextPaginator().paginate(view(1000), "<img>text<img>");
        // At 1000 px both images and the text share one page, numbered 0 and 1 in the order of
        // their marks.
        assertEquals(Arrays.asList(Arrays.asList("0<img>", "text", "1<img>")), pages);
    }
}
