/*
 * Loads one grid cell's thumbnail off the UI thread. It takes the adapter, view holder and
 * position, stores the bitmap in the adapter's drawn cache, and then onPostExecute sets it on the
 * holder's image.
 */
package com.talvaro.wstoolkit.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class AsyncImageLoad extends AsyncTask<Object,String,Bitmap> {

    AlbumAdapter adapter;
    AlbumAdapter.ViewHolder viewHolder;

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Bitmap doInBackground(Object[] objects) {
        adapter = (AlbumAdapter)objects[0];
        viewHolder = (AlbumAdapter.ViewHolder)objects[1];
        int position = (Integer) objects[2];
        Bitmap bitmap = AlbumAdapter.getThumbnailsFromImageId(adapter.itemList.get(position).getImageId());
        adapter.drawn.put(position,bitmap);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        viewHolder.img.setImageBitmap(bitmap);
    }

    @Override
    protected void onCancelled() {

    }
}
