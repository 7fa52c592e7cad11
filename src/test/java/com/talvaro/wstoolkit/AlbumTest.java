/*
 * Tests the album picker that the WebView's file chooser opens, and the path list adapter. open
 * adds four images to the host MediaStore, grants read permission and calls onShowFileChooser with
 * a callback that appends every answer to answers. It then drains the main looper and takes the
 * newest popup and its grid. tap and strip act on that popup, and answer shortens the latest
 * answer to file initials. Null chooser params act as a single pick.
 */
package com.talvaro.wstoolkit;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvaro.wstoolkit.adapter.PathInfo;
import com.talvaro.wstoolkit.adapter.PathListAdapter;
import com.talvaro.wstoolkit.js.JSMethod;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The album picker behind the page's file chooser, and PathListAdapter. */
public class AlbumTest extends AppTest {
    /**
     * Every Uri[] the picker hands back, in order; the tests check both how many there are and the
     * last one.
     */
    final List<Uri[]> answers = new ArrayList<>();
    PopupWindow popup;
    RecyclerView grid;

    /** The page asking for several files. */
    static class Multiple extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    private void open(boolean multiple) {
        // Name, MIME type and modification time for each image. The grid is expected to show three
        // of the four, without the gif.
        String[][] images = {{"a.jpg", "image/jpeg", "100"}, {"b.png", "image/png", "300"}, {"c.jpg", "image/jpeg", "200"}, {"d.gif", "image/gif", "400"}};
        for (String[] image : images) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
            v.put(MediaStore.Images.Media.DISPLAY_NAME, image[0]);
            v.put(MediaStore.Images.Media.MIME_TYPE, image[1]);
            // The tests rely on newest-first order: b(300), c(200), a(100) put b, c and a at grid
            // positions 0, 1 and 2.
            v.put(MediaStore.Images.Media.DATE_MODIFIED, Long.parseLong(image[2]));
            v.put(MediaStore.Images.Media.SIZE, 4096);
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        web.getWebChromeClient().onShowFileChooser(MainActivity.webView, answers::add, multiple ? new Multiple() : null);
        // Runs pending main-looper work so that the popup exists before getLatestPopupWindow reads
        // it.
        idle();
        popup = shadowOf(app).getLatestPopupWindow();
        grid = popup.getContentView().findViewById(R.id.recyclerImgView);
    }

    private void tap(int position) {
        // findViewByPosition returns only cells that are laid out, so position must be on screen;
        // the click goes to the image inside the cell.
        grid.getLayoutManager().findViewByPosition(position).findViewById(R.id.itemImg).performClick();
    }

    private String answer() {
        // the host's MediaStore gives each file a unique name: b.png is stored as b-123.png
        return Arrays.toString(answers.get(answers.size() - 1)).replaceAll("file://" + android.os.Environment.getExternalStorageDirectory() + "/DCIM/(\\w)[^,\\]]*", "$1");
    }

    private ViewGroup strip(int id) {
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void singlePickHandsItsFileAtOnce() {
        open(false);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Position 1 is c, the second newest.
        tap(1);
        assertEquals("[c]", answer());
        assertFalse(popup.isShowing());
    }

    @Test
    public void multiplePicksKeepTheLimitAndTheirOrder() {
        // With 7 already chosen, the limit shown on the third tap is 2.
        js.setSelectedImgNum(7);
        open(true);
        // Taps a (position 2) and then b (position 0); the third tap, on c (position 1), is
        // refused with the toast.
        tap(2);
        tap(0);
        tap(1);
        assertEquals("只可选择2张图片", ShadowToast.getTextOfLatestToast());
        assertEquals(2, strip(R.id.firstRowSelectedImg).getChildCount());
        // Removing the first strip entry, a, frees a slot, so tapping c again is accepted and the
        // strip holds two again.
        strip(R.id.firstRowSelectedImg).getChildAt(0).performClick();
        tap(1);
        assertEquals(2, strip(R.id.firstRowSelectedImg).getChildCount());
        // Multiple mode answers nothing until the return button is pressed, which gives b then c
        // in selection order.
        assertEquals(0, answers.size());
        popup.getContentView().findViewById(R.id.returnImgBtn).performClick();
        assertEquals("[b, c]", answer());
        // The count of earlier selections is reset to 0 once the answer is given.
        assertEquals(0, JSMethod.selectedImgNum);
    }

    @Test
    public void closeOrDismissAnswersEmpty() {
        open(true);
        tap(0);
        // With one pick, the image lands in the firstSelectedImg strip.
        assertEquals(1, strip(R.id.firstSelectedImg).getChildCount());
        popup.getContentView().findViewById(R.id.closeAlbumBtn).performClick();
        // Closing still answers, with an empty array.
        assertEquals("[]", answer());
        web.getWebChromeClient().onShowFileChooser(MainActivity.webView, answers::add, null);
        // Dismissing a single-pick popup any other way also answers empty, making two answers in
        // total.
        shadowOf(app).getLatestPopupWindow().dismiss();
        assertEquals(2, answers.size());
        assertEquals("[]", answer());
    }

    @Test
    public void pathRowShowsItsName() {
        PathInfo info = new PathInfo();
        info.setPathName("相机");
        info.setImgId("1");
        // A null convertView makes the adapter build a new row instead of reusing one.
        View row = new PathListAdapter(activity, R.layout.path_item, Collections.singletonList(info)).getView(0, null, new FrameLayout(activity));
        assertEquals("相机", ((TextView) row.findViewById(R.id.pathItemTxt)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.pathFirstImg).getVisibility());
    }
}
