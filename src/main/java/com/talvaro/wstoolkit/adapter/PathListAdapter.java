/*
 * Fills list rows from PathInfo items, each showing a thumbnail looked up by the item's image id
 * beside its name. Rows reuse convertView, with a ViewHolder kept in the view tag so findViewById
 * runs only when a row is first inflated.
 */
package com.talvaro.wstoolkit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvaro.wstoolkit.R;

import java.util.List;

public class PathListAdapter extends ArrayAdapter<PathInfo> {

    private int resourceId;

    /**
     * The id given here is the layout inflated for every new row in getView.
     */
    public PathListAdapter(Context context, int textViewResourceId, List list){
        super(context,textViewResourceId, list);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PathInfo pathInfo = getItem(position);
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            ImageView imageView = view.findViewById(R.id.pathFirstImg);
            TextView textView = view.findViewById(R.id.pathItemTxt);
            viewHolder.image = imageView;
            viewHolder.name = textView;
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // The thumbnail is fetched synchronously on each getView with no caching. A null or empty
        // id gives a null bitmap, which clears the row's image.
        Bitmap bitmap = AlbumAdapter.getThumbnailsFromImageId(pathInfo.getImgId());
        viewHolder.image.setImageBitmap(bitmap);
        viewHolder.name.setText(pathInfo.getPathName());
        return view;
    }

    class ViewHolder{
        ImageView image;
        TextView name;
    }

}
