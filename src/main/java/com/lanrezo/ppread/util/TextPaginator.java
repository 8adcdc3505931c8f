/*
 * Splits article text holding "<img>" markers into pages that fit a laid-out TextView, returned as
 * pages that each list text pieces and image entries of the form "index<img>". paginate walks the
 * segments between markers, filling the latest page by measured height, counting each image as 170
 * dp, and overflowing into new pages; splitText, measureHeight and getLinesPerPage read the view's
 * line geometry. The view is a measuring surface: its text is overwritten on each measurement and
 * left holding the last one.
 */
package com.lanrezo.ppread.util;

import android.graphics.Rect;
import android.text.Layout;
import android.text.TextUtils;
import android.widget.TextView;

import com.lanrezo.baselibrary.BaseApplication;
import com.lanrezo.baselibrary.utils.DensityHelper;

import java.util.LinkedList;
import java.util.List;

public class TextPaginator {

    /**
     * Height in pixels of one laid-out line, taken from the view's bounds for that line.
     */
    private int getLineHeight(int line, final TextView view) {
        Rect bounds = new Rect();
        view.getLineBounds(line, bounds);
        return bounds.bottom - bounds.top;
    }

    private int getLinesPerPage(final TextView view) {
        int advance = view.getBottom() - view.getTop() - view.getPaddingTop() - view.getPaddingBottom() - getLineHeight(0, view);
        int lineheight = getLineHeight(1, view) <= 0 ? getLineHeight(0, view) : getLineHeight(1, view);
        return advance / lineheight + 1;
    }

    /**
     * @param view 尺寸应该是最终的尺寸
     */
    public List<List<String>> paginate(final TextView view, final String text) {

        if (view == null || text == null) {
            return null;
        }


        int lineHeight = 0;
        String txt = text;
        // Padding each marker with a letter stops segments beside a leading, trailing or repeated
        // marker from being empty, since split drops trailing empty strings; the padding is cut
        // off below. E.g. "x<img>" becomes "xa<img>a", splits into "xa" and "a", and trims to "x"
        // and "".
        txt = txt.replace("<img>", "a<img>a");
        String[] imgMarkList = txt.split("<img>");

        List<List<String>> pageTextList = new LinkedList<>();
        List<String> lastPageText = null;

        List<String> newPageText = null;

        String oldText;
        String currentText;


        int nPage;
        int nLine;
        int startLine; // current page first line num
        int endLine; // current page last line num
        int lastEndLine; // last page last line num

        int linesPerPage;
        // Segment i is the text before image i, so after every segment but the last an entry
        // "i<img>" is placed.
        for (int i = 0; i < imgMarkList.length; i++) {

            if (imgMarkList.length == 1) {
                oldText = imgMarkList[i];
            } else if (i == 0) {
                oldText = imgMarkList[i].substring(0, imgMarkList[i].length() - 1);
            } else if (i == imgMarkList.length - 1) {
                oldText = imgMarkList[i].substring(1);
            } else {
                oldText = imgMarkList[i].substring(1, imgMarkList[i].length() - 1);
            }

            // Empty segments, as between two adjacent images, add no text but still reach the
            // image step.
            if (!TextUtils.isEmpty(oldText)) {

                if (pageTextList.size() == 0) {
                    lastPageText = null;
                } else {
                    lastPageText = pageTextList.get(pageTextList.size() - 1);
                }

                // Text first fills what is left of the latest page, whose used height sums 170 dp
                // per image entry and the measured height of each text entry.
                if (lastPageText != null && lastPageText.size() != 0) {
                    int realHeight = 0;
                    for (String s : lastPageText) {
                        if (s.endsWith("<img>")) {
                            realHeight += DensityHelper.dpToPx(BaseApplication.getAppContext(), 170.0f);
                        } else {
                            realHeight += measureHeight(view, s);
                        }
                    }

                    // Set after measuring, because measureHeight replaces the view's text; the
                    // line count and layout read below must belong to this segment.
                    view.setText(oldText);
                    int remainHeight = view.getBottom() - view.getTop() - view.getPaddingTop() - view.getPaddingBottom() - realHeight;

                    lineHeight = getLineHeight(1, view) <= 0 ? getLineHeight(0, view) : getLineHeight(1, view);

                    int lineNum = remainHeight / lineHeight;

                    int totalLine = view.getLineCount();
                    // No whole line fits, so the segment starts on fresh pages.
                    if (lineNum == 0) {
                        List<String> plist = splitText(view, oldText);
                        if (null != plist && plist.size() > 0) {
                            for (String p : plist) {
                                newPageText = new LinkedList<String>();
                                newPageText.add(p);
                                pageTextList.add(newPageText);
                            }
                        }
                    } else if (totalLine <= lineNum) {
                        // The whole segment fits and is appended to the latest page.
                        currentText = oldText;
                        lastPageText.add(currentText);
                        pageTextList.set(pageTextList.size() - 1, lastPageText);
                    } else {
                        currentText = oldText;
                        // The first lineNum lines go on the latest page, cut at the end offset of
                        // line lineNum - 1.
                        lastEndLine = lineNum - 1;
                        Layout layout = view.getLayout();
                        lastPageText.add(currentText.substring(0, layout.getLineEnd(lastEndLine)));
                        pageTextList.set(pageTextList.size() - 1, lastPageText);

                        linesPerPage = getLinesPerPage(view);
                        // Ceiling of leftover lines over linesPerPage; e.g. 50 lines with 5 on the
                        // old page and 20 per page give 45 / 20 = 2 plus 1 for the remainder, so 3
                        // pages.
                        nPage = (totalLine - lineNum) / linesPerPage + ((totalLine - lineNum) % linesPerPage > 0 ? 1 : 0);

                        if (nPage == 1) {
                            newPageText = new LinkedList<>();
                            newPageText.add(currentText.substring(view.getLayout().getLineEnd(lastEndLine)));
                            pageTextList.add(newPageText);
                        } else {
                            for (nLine = 0; nLine < nPage; nLine++) {
                                startLine = lineNum + nLine * linesPerPage;
                                endLine = lineNum + (nLine + 1) * linesPerPage - 1;
                                int offset = view.getLayout().getLineEnd(startLine - 1);
                                newPageText = new LinkedList<>();
                                if (nLine == nPage - 1) {
                                    newPageText.add(currentText.substring(offset));
                                } else {
                                    newPageText.add(currentText.substring(offset, view.getLayout().getLineEnd(endLine)));
                                }
                                pageTextList.add(newPageText);
                            }
                        }
                    }
                } else {
                    List<String> plist = splitText(view, oldText);
                    if (null != plist && plist.size() > 0) {
                        for (String p : plist) {
                            newPageText = new LinkedList<String>();
                            newPageText.add(p);
                            pageTextList.add(newPageText);
                        }
                    }
                }
            }

            if (i < imgMarkList.length - 1) {

                if (pageTextList.size() == 0) {
                    lastPageText = null;
                } else {
                    lastPageText = pageTextList.get(pageTextList.size() - 1);
                }
                if (lastPageText != null && lastPageText.size() != 0) {
                    int realHeight = 0;
                    for (String s : lastPageText) {
                        if (s.endsWith("<img>")) {
                            realHeight += DensityHelper.dpToPx(BaseApplication.getAppContext(), 170.0f);
                        } else {
                            realHeight += measureHeight(view, s);
                        }
                    }
                    int remainHeight = view.getBottom() - view.getTop() - view.getPaddingTop() - view.getPaddingBottom() - realHeight;
                    // The image joins the latest page only if at least 170 dp of inner height
                    // remain; otherwise it opens a new page.
                    if (remainHeight >= DensityHelper.dpToPx(BaseApplication.getAppContext(), 170.0f)) {
                        // The entry holds the segment index, so the k-th marker in the text,
                        // counting from 0, becomes "k<img>".
                        lastPageText.add((i) + "<img>");
                        pageTextList.set(pageTextList.size() - 1, lastPageText);
                        continue;
                    } else {
                        newPageText = new LinkedList<>();
                        newPageText.add((i) + "<img>");
                        pageTextList.add(newPageText);
                    }
                } else {
                    // With no pages yet, or an empty latest page, the image opens a new page.
                    newPageText = new LinkedList<>();
                    newPageText.add((i) + "<img>");
                    pageTextList.add(newPageText);
                }
            }
        }
        return pageTextList;
    }

    public List<String> splitText(TextView view, final String text) {
        view.setText(text);
        int totalLine = view.getLineCount();
        int linesPerPage = getLinesPerPage(view);
        int nPage = totalLine / linesPerPage + (totalLine % linesPerPage > 0 ? 1 : 0);
        int nLine = 0;
        int startLine = 0; // included
        int endLine = 0; // included
        int offset = 0;
        List<String> pageTextList = new LinkedList<String>();
        String currentText;
        for (nLine = 0; nLine < nPage; nLine++) {

            if (nPage == 1) {
                currentText = text;
            } else {
                startLine = nLine * linesPerPage;
                offset = view.getLayout().getLineEnd(startLine - 1);

                if (nLine == 0) {
                    currentText = text.substring(0, view.getLayout().getLineEnd(((nLine + 1) * linesPerPage) - 1));
                } else if (nLine == nPage - 1) {
                    currentText = text.substring(offset);
                } else {
                    endLine = ((nLine + 1) * linesPerPage) - 1;//includes
                    currentText = text.substring(offset, view.getLayout().getLineEnd(endLine));
                }
            }
            pageTextList.add(currentText);
        }
        return pageTextList;
    }

    public int measureHeight(TextView view, String text) {
        view.setText(text);
        int totalLine = view.getLineCount();
        int line = totalLine > 1 ? 1 : 0;
        return totalLine * getLineHeight(line, view);
    }

}
