/*
 * Shows the device's JPEG and PNG images in a full-screen popup and hands the picked files back
 * through MainActivity.self.fileSelectedCallback. openAlbum loads the list with readAlbum, builds
 * the grid around an AlbumAdapter and wires the close and return buttons. Each exit ends in
 * closeFileWind or returnImg. Closing delivers an empty Uri array, while returning delivers the
 * selected files in pick order; both clear the callback and drop the adapter. Dismissing the popup
 * also runs closeFileWind.
 */
package com.talvaro.wstoolkit.adapter;

import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.talvaro.wstoolkit.MainActivity;
import com.talvaro.wstoolkit.R;
import com.talvaro.wstoolkit.js.JSMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlbumHandler {

    private String TAG = "相册";
    /**
     * Non-null only while the popup is showing.
     */
    PopupWindow pw;
    AlbumAdapter albumAdapter;
    public RecyclerView recycler;
    /**
     * When false, RecyclerImgClickHandler calls returnImg on the first pick, so only one file
     * comes back.
     */
    public boolean isMulti;

    public void openAlbum(boolean isMultiPhoto){
        isMulti = isMultiPhoto;
        List<ImageInfo> imageList = readAlbum();
        if(imageList == null){
            closeFileWind();
            return;
        }
        LayoutInflater inflater = MainActivity.self.getLayoutInflater();
        View albumView = inflater.inflate(R.layout.image_album, null);
        int w = MainActivity.screenWidth;
        int h = MainActivity.screenHeight;
        // The popup covers the whole screen and is focusable, so it takes touch input away from
        // the window beneath.
        pw = new PopupWindow(albumView, w, h, true);
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                closeFileWind();
            }
        });
        albumView.findViewById(R.id.closeAlbumBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFileWind();
            }
        });
        albumView.findViewById(R.id.returnImgBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnImg();
            }
        });
        recycler=albumView.findViewById(R.id.recyclerImgView);
        // Two columns, matching the half-screen cell width set in AlbumAdapter.ViewHolder.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        albumAdapter =new AlbumAdapter(imageList,this);
        recycler.setAdapter(albumAdapter);
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Spacing of 10 above and 5 on each side of every cell.
                outRect.top = 10;
                outRect.left = 5;
                outRect.right = 5;
            }
        });
        pw.showAtLocation(MainActivity.self.getWindow().getDecorView(), Gravity.TOP, 0, 0);
    }

    /**
     * Safe to call repeatedly: each step checks or resets its own state, and the callback is
     * answered at most once. The empty array reports that nothing was picked.
     */
    public void closeFileWind(){
        if(pw != null) {
            pw.dismiss();
            pw = null;
        }
        albumAdapter = null;
        Uri[] results = new Uri[0];
        if(MainActivity.self.fileSelectedCallback != null){
            MainActivity.self.fileSelectedCallback.onReceiveValue(results);
            MainActivity.self.fileSelectedCallback = null;
        }
    }

    /**
     * Requires albumAdapter, pw and the callback to be non-null, so it can run only once per
     * openAlbum. The array is sized to the selection and filled in pick order.
     * JSMethod.selectedImgNum is reset to 0 for the next session.
     */
    public void returnImg(){
        Iterator<Map.Entry<ImageInfo,Integer>> it = albumAdapter.selectedImg.entrySet().iterator();
        Uri[] filePaths = new Uri[albumAdapter.selectedImg.size()];
        int i = 0;
        while (it.hasNext()){
            Map.Entry<ImageInfo,Integer> entry = it.next();
            ImageInfo info = entry.getKey();
            filePaths[i] = Uri.fromFile(new File(info.getPath()));
            i++;
        }
        MainActivity.self.fileSelectedCallback.onReceiveValue(filePaths);
        // The callback is cleared before dismiss, so the closeFileWind that the dismiss listener
        // runs finds no callback and sends no empty array.
        MainActivity.self.fileSelectedCallback = null;
        albumAdapter = null;
        JSMethod.selectedImgNum = 0;
        pw.dismiss();
        pw = null;
    }

    //获取相册
    public List<ImageInfo> readAlbum(){
        List<ImageInfo> imagesList = new ArrayList<>();
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATE_MODIFIED,MediaStore.Images.Media.SIZE,MediaStore.Images.Media.DISPLAY_NAME};
        String selection = MediaStore.Images.Media.MIME_TYPE+"=? or "+MediaStore.Images.Media.MIME_TYPE+"=?";
        String[] selectionArgs = {"image/jpeg","image/png"};
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED+" desc";
        Cursor cursor = MainActivity.contentResolver.query(imageUri, projection, selection, selectionArgs, sortOrder);
        if(cursor != null){

            while (cursor.moveToNext()){
                ImageInfo info = new ImageInfo();
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                int sizeBytes = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                // Integer division to whole kilobytes, for example 1,536,000 bytes gives 1500.
                int size = sizeBytes/1024;
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                String imgId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                long timeLong = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                info.setPath(path);
                info.setSize(size);
                info.setDisplayName(name);
                info.setImageId(imgId);
                info.setUpdateTime(timeLong);
                imagesList.add(info);
                Log.i("AlbumHandler",info.toString());
            }
            // Closed only after every row has been copied into an ImageInfo.
            cursor.close();
        }
        return imagesList;
    }

}
