/*
 * Exercises the missing-person screens against a StubServer's tracing routes: the paged grid with
 * pull-to-refresh and load-more, the pager opened from a tapped item, validation and upload in
 * TracingReleaseActivity and TracingReleaseActivityCopy, and selection and deletion in
 * MyTracingReleaseActivity. Each test starts a stub server, logs in as PHONE and clears state that
 * earlier tests left on the application and in FileProvider. The helpers poll the main looper for
 * asynchronous results, synthesize drag gestures, and answer camera, crop and album intents with a
 * JPEG written to disk. Notices are seeded through server.tracing.add and read back through
 * notices().
 */
package com.example.ppmap.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.example.ppmap.R;
import com.example.ppmap.ui.MainActivity;
import com.example.ppmap.util.ClickFilter;
import com.example.ppmap.app.AppTestSupport;
import com.lanrezo.baselibrary.view_pull.PullToRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.TracingRoutes;

/** The missing-person board: the grid and its pager, publishing (and its Copy screen), my notices. */
@RunWith(RobolectricTestRunner.class)
public class TracingActivityTest {
    /**
     * The logged-in user; notices added with this owner are the ones MyTracingReleaseActivity
     * lists.
     */
    private static final String PHONE = "13800000001";
    /**
     * Just five ASCII bytes, used as the photo of every seeded notice.
     */
    private static final byte[] PHOTO = "photo".getBytes();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppTestSupport.login(PHONE, "1234");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Clears intents left on the application shadow, so getNextStartedActivity sees only this
        // test's.
        shadowOf(app).clearNextStartedActivities();
        Field cache = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's storage
        // The static cache maps an authority to its resolved roots; emptying it through reflection
        // makes content URIs resolve against this test's directories.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Granted up front, so the camera and storage paths run without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10000 ms, draining the main looper and sleeping 20 ms between checks, so
        // replies that background work posts to the main thread get to run; past the deadline it
        // fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** A click as the user makes it after tapping elsewhere (ClickFilter lets it through). */
    private static void click(View view) {
        ClickFilter.isFastClick(-1);
        view.performClick();
        // Runs work the click handler posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void drag(View v, float dy) {
        // Sends 22 events: DOWN at i = 0, MOVE for i = 1..20 and UP at 21, moving y from 200 to
        // 200 + dy in 20 equal steps; min(i, 20) keeps UP at the end point. With dy = 300, i = 10
        // gives y = 350 and i = 21 gives 500. A positive dy pulls down to refresh, a negative one
        // pulls up to load more.
        for (int i = 0; i <= 21; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50,
                    200 + dy * Math.min(i, 20) / 20, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private void add(String owner, int i) {
        // The reward is 500 + i and the contact ends in i % 10, so i = 22 gives "522" and
        // "13900000002"; since i % 10 is one digit, the contact always has 11 digits.
        server.tracing.add(owner, "name" + i, "detail" + i, String.valueOf(500 + i), "1390000000" + i % 10, "memo" + i, PHOTO);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The pager page that shows the named notice. */
    private static View currentPage(ViewPager pager, String name) {
        // Matches attached children by their name text, because a child's index need not equal its
        // item position; throws when the page is not attached.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (name.equals(text(pager.getChildAt(i), R.id.text_name))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page of " + name);
    }

    private static void savePicture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 800x600 bitmap compressed as JPEG at quality 90, so the file is a real image
            // rather than arbitrary bytes.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void board_loadsPagesRefreshesLoadsMoreAndOpensTheTappedNotice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bt_main_tracing).performClick();
        // Built from the intent MainActivity started, so the board gets the same extras as a real
        // launch.
        final TracingActivity activity = Robolectric.buildActivity(TracingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The server holds no notices yet, so the first load ends in the empty-board toast.
        waitFor(() -> "暂无寻人启事".equals(ShadowToast.getTextOfLatestToast()));
        final GridView grid = activity.findViewById(R.id.gridview);
        final PullToRefreshLayout refresh = activity.findViewById(R.id.refresh_view);

        for (int i = 1; i <= 23; i++) {
            // 23 notices from another owner, seeded after the first load; only a refresh can show
            // them.
            add("13900000000", i);
        }
        drag(refresh, 300);
        // The refresh loads the first page: 21 of the 23 notices.
        waitFor(() -> grid.getCount() == 21);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the header shows the result for a second
        // A header offset of 0 means the header has retracted fully, so the next drag starts from
        // rest.
        waitFor(() -> refresh.headerOffset == 0);

        // Selecting the last loaded item (index 20) scrolls to the bottom, so the upward drag
        // counts as load-more.
        grid.setSelection(20);
        ShadowLooper.idleMainLooper();
        drag(refresh, -300);
        // The second page adds the remaining 2, making 23.
        waitFor(() -> grid.getCount() == 23);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the footer shows the result for a second
        // The footer label returns to the pull-up prompt before the next drag.
        waitFor(() -> activity.getString(R.string.pullup_to_load).equals(text(refresh, R.id.loadstate_tv)));
        grid.setSelection(22);
        ShadowLooper.idleMainLooper();
        drag(refresh, -300);
        // A third load finds nothing more and toasts that the end is reached; the count stays at
        // 23.
        waitFor(() -> "到底了！没有数据了！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(23, grid.getCount());

        ClickFilter.isFastClick(-1);
        // Newest first, so position 0 holds name23 and position 1 holds name22.
        grid.performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The board sends type 1 with the tapped item.
        assertEquals(1, intent.getIntExtra("type", 0));
        TracingPagerActivity pagerActivity = Robolectric.buildActivity(TracingPagerActivity.class, intent).setup().get();
        ViewPager pager = pagerActivity.findViewById(R.id.pager);
        // The pager opens at the tapped position.
        assertEquals(1, pager.getCurrentItem());
        View page = currentPage(pager, "name22"); // newest first
        assertEquals("detail22", text(page, R.id.text_shuoming));
        // The reward of 500 + 22 is shown with a " 元" suffix.
        assertEquals("522 元", text(page, R.id.text_money));
        assertEquals("13900000002", text(page, R.id.text_phone));
        assertEquals("memo22", text(page, R.id.text_beizhu));

        // Each button goes through click so ClickFilter accepts it; each opens its own screen.
        click(activity.findViewById(R.id.but_my));
        assertEquals(MyTracingReleaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity.findViewById(R.id.but_fabu));
        assertEquals(TracingReleaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Takes a photo with the camera and answers the crop step as the crop screen does. */
    private static void cameraPhotoThroughCrop(TracingReleaseActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Opens the picture source dialog, whose item 0 starts the camera, as the next assertion
        // confirms.
        click(activity.findViewById(R.id.but_choice));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera answers with null data; the activity then starts the crop step.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No crop screen runs, so the picture is written straight to the output path the crop
        // intent names.
        savePicture(new File(output.getPath()));
        // An empty, non-null Intent as the crop result data.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // Removes the camera and crop intents, so later checks see only what follows.
        shadow.clearNextStartedActivities();
    }

    private static void fill(Activity activity, String name, String description, String reward, String phone, String memo) {
        ((EditText) activity.findViewById(R.id.edit_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edit_shuoMing)).setText(description);
        ((EditText) activity.findViewById(R.id.edit_shangJin)).setText(reward);
        ((EditText) activity.findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.edit_beiZhu)).setText(memo);
    }

    @Test
    public void publish_checksEachFieldInOrder() throws Exception {
        // Built without an intent, straight from the publish screen.
        TracingReleaseActivity activity = Robolectric.buildActivity(TracingReleaseActivity.class).setup().get();
        Button publish = activity.findViewById(R.id.but_fabu);
        click(publish);
        // The photo is checked before any field: with an empty form and no photo, only the photo
        // toast appears.
        assertEquals("请添加失踪人的照片！", ShadowToast.getTextOfLatestToast());
        cameraPhotoThroughCrop(activity);

        // 31 and 201 characters, one over the 30 and 200 named in the matching toasts.
        String longName = new String(new char[31]).replace('\0', '名');
        String longText = new String(new char[201]).replace('\0', '说');
        // Each row holds the five field values and the expected toast; fields are checked in form
        // order, and each row fixes the field the previous row failed on. "99999999999" passes the
        // reward check and reaches the contact prompt, while "499" fails the 500 minimum;
        // "12345678901" is refused as a phone number.
        String[][] steps = {
                {"", "", "", "", "", "请输入失踪人的名字！"},
                {longName, "", "", "", "", "您填写的姓名超过30字，请重新填写！"},
                {"张三\uD83D\uDE00", "", "", "", "", "不支持输入表情符号"},
                {"张三", "", "", "", "", "请输入失踪人的描述说明！"},
                {"张三", longText, "", "", "", "请输入200字以内的描述说明！"},
                {"张三", "走失\u2600", "", "", "", "不支持输入表情符号"},
                {"张三", "走失", "", "", "", "请输入赏金金额！不得小于500元！"},
                {"张三", "走失", "499", "", "", "赏金不得小于500元，请重新输入赏金金额！"},
                {"张三", "走失", "99999999999", "", "", "请输入您的联系方式！"},
                {"张三", "走失", "500", "", "", "请输入您的联系方式！"},
                {"张三", "走失", "500", "12345678901", "", "请输入正确手机号！"},
                {"张三", "走失", "500", "13812345678", "", "请输入备注信息！"},
                {"张三", "走失", "500", "13812345678", "急\uD83D\uDE00", "不支持输入表情符号"},
        };
        for (String[] step : steps) {
            fill(activity, step[0], step[1], step[2], step[3], step[4]);
            click(publish);
            // The message lists the row's inputs, so a failure names the step that broke.
            assertEquals(step[0] + "/" + step[1] + "/" + step[2] + "/" + step[3] + "/" + step[4],
                    step[5], ShadowToast.getTextOfLatestToast());
        }
        // Validation stops every step before upload: no notice reaches the server.
        assertTrue(server.tracing.notices().isEmpty());
    }

    @Test
    public void publish_uploadsThePhotoClearsTheFormOffersThePinAndRestoresTheButtonOnFailure() throws Exception {
        final TracingReleaseActivity activity = Robolectric.buildActivity(TracingReleaseActivity.class).setup().get();
        final Button publish = activity.findViewById(R.id.but_fabu);
        cameraPhotoThroughCrop(activity);
        fill(activity, "张三", "身穿蓝色外套", "800", "13812345678", "联系时请说明");
        click(publish);
        // The upload runs asynchronously, so its toast is polled for.
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

        List<TracingRoutes.Notice> notices = server.tracing.notices();
        assertEquals(1, notices.size());
        TracingRoutes.Notice notice = notices.get(0);
        assertEquals(PHONE, notice.owner);
        assertEquals("张三|身穿蓝色外套|800|13812345678|联系时请说明",
                notice.name + "|" + notice.detail + "|" + notice.reward + "|" + notice.contact + "|" + notice.memo);
        assertTrue(notice.photo.length > 0);
        // After success the button shows its label again and is enabled.
        assertEquals("发布", publish.getText().toString());
        assertTrue(publish.isEnabled());
        // The three texts are concatenated, so an empty result means each field is empty.
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.edit_name) + text(activity.getWindow().getDecorView(), R.id.edit_shangJin) + text(activity.getWindow().getDecorView(), R.id.edit_beiZhu));

        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上传成功！等待审核通过！请问是否将发布信息置顶！", shadowOf(pin).getMessage().toString());
        // The negative button of the pin dialog starts PayReleaseActivity with the new notice's id
        // as msgId.
        click(pin.getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayReleaseActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(notice.id, pay.getStringExtra("msgId"));

        // the sent photo is gone with the form: a second notice needs its own
        fill(activity, "李四", "走失", "600", "13812345678", "备注");
        click(publish);
        // A failed check keeps the typed text: the name is still there.
        assertEquals("请添加失踪人的照片！", ShadowToast.getTextOfLatestToast());
        assertEquals("李四", text(activity.getWindow().getDecorView(), R.id.edit_name));

        cameraPhotoThroughCrop(activity);
        fill(activity, "李四", "走失", "600", "13812345678", "备注");
        // With the server stopped the upload fails, and the button and form come back for another
        // try.
        server.stop();
        click(publish);
        waitFor(() -> "上传失败，请重新上传".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("发布", publish.getText().toString());
        assertTrue(publish.isEnabled());
        assertEquals("李四", text(activity.getWindow().getDecorView(), R.id.edit_name));
    }

    @Test
    public void publishCopy_takesTheAlbumPhotoWithoutCropAndUploadsIt() throws Exception {
        TracingReleaseActivityCopy activity = Robolectric.buildActivity(TracingReleaseActivityCopy.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.but_choice).performClick();
        // Item 1 of the picture source dialog starts an album pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File album = new File(activity.getCacheDir(), "album.jpg");
        savePicture(album);
        // The pick result carries the file URI of the JPEG just saved.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        // No crop intent follows an album pick on this screen.
        assertNull(shadow.getNextStartedActivityForResult());

        fill(activity, "王五", "走失", "500", "13812345678", "备注");
        activity.findViewById(R.id.but_fabu).performClick();
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        TracingRoutes.Notice notice = server.tracing.notices().get(0);
        assertEquals("王五", notice.name);
        assertEquals(PHONE, notice.owner);
        assertTrue(notice.photo.length > 0);
        // The form is cleared after a successful upload.
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.edit_name));

        fill(activity, "赵六", "走失", "500", "13812345678", "备注");
        activity.findViewById(R.id.but_fabu).performClick();
        // The photo went with the form, so a second submit is refused before upload.
        assertEquals("请添加失踪人的照片！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.tracing.notices().size());
    }

    @Test
    public void myNotices_showsOwnNoticesSelectsDeletesAndOpensThePager() throws Exception {
        // Two of the three notices belong to PHONE, with another owner's notice between them.
        add(PHONE, 1);
        add("13900000000", 2);
        add(PHONE, 3);
        final MyTracingReleaseActivity activity = Robolectric.buildActivity(MyTracingReleaseActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.gridview);
        Button edit = activity.findViewById(R.id.but_edit);
        Button select = activity.findViewById(R.id.but_select);
        waitFor(() -> grid.getVisibility() == View.VISIBLE);
        // Only the user's own two notices are listed.
        assertEquals(2, grid.getCount());
        assertEquals(View.VISIBLE, edit.getVisibility());

        ClickFilter.isFastClick(-1);
        // Newest first, so position 1 holds name1, whose page shows a reward of 501.
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        TracingPagerActivity pagerActivity = Robolectric.buildActivity(TracingPagerActivity.class, intent).setup().get();
        ViewPager pager = pagerActivity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("501 元", text(currentPage(pager, "name1"), R.id.text_money));

        // Edit mode shows the select button and each item's checkbox.
        click(edit);
        assertEquals(View.VISIBLE, select.getVisibility());
        CheckBox first = grid.getChildAt(0).findViewById(R.id.checkBox);
        assertEquals(View.VISIBLE, first.getVisibility());
        // Deleting with nothing selected only toasts.
        click(activity.findViewById(R.id.but_delete));
        assertEquals("请选择要删除的内容", ShadowToast.getTextOfLatestToast());

        // Select toggles all items checked and relabels itself to cancel; a second click unchecks
        // them and restores the select-all label.
        click(select);
        assertEquals("取消", select.getText().toString());
        assertTrue(((CheckBox) grid.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
        click(select);
        assertEquals("全选", select.getText().toString());
        assertFalse(((CheckBox) grid.getChildAt(1).findViewById(R.id.checkBox)).isChecked());

        ((CheckBox) grid.getChildAt(0).findViewById(R.id.checkBox)).setChecked(true);
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged(); // the grid draws its items anew
        ShadowLooper.idleMainLooper();
        // The check survives the redraw, so the selection is held outside the recycled item views.
        assertTrue(((CheckBox) grid.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
        ((CheckBox) grid.getChildAt(1).findViewById(R.id.checkBox)).setChecked(true);
        // Both items are selected and deleted.
        click(activity.findViewById(R.id.but_delete));
        // With no notices left, the empty text is shown and the grid is made invisible.
        waitFor(() -> activity.findViewById(R.id.text_no).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, grid.getVisibility());
        assertEquals(1, server.tracing.notices().size());
        // Only the other owner's notice remains on the server.
        assertEquals("name2", server.tracing.notices().get(0).name);
    }
}
