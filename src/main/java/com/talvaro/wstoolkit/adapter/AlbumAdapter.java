/*
 * Backs a two-column image picker grid and the strip of chosen images above it. Each bound cell
 * shows a cached thumbnail from drawn, or a placeholder while an AsyncImageLoad task fetches one
 * into that cache. Taps on a cell go to RecyclerImgClickHandler, which edits selectedImg and then
 * calls updateSelected to rebuild the strip from that map in insertion order. Tapping a thumbnail
 * in the strip removes its entry, unchecks the grid cell and rebuilds the strip again. All sizes
 * come from MainActivity.screenWidth, which must be set before any view is created.
 */
package com.talvaro.wstoolkit.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvaro.wstoolkit.MainActivity;
import com.talvaro.wstoolkit.R;
import com.talvaro.wstoolkit.js.JSMethod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    private static final String TAG = "RecyclerAdapter";

    /**
     * Read by position from AsyncImageLoad and RecyclerImgClickHandler as well, so positions here
     * must match adapter positions.
     */
    List<ImageInfo> itemList;

    /**
     * Thumbnail cache keyed by adapter position, filled by AsyncImageLoad. A null thumbnail is
     * stored too, so that position counts as loaded and is not fetched again.
     */
    Map<Integer,Bitmap> drawn = new HashMap<Integer,Bitmap>();

    /**
     * Each chosen image mapped to its grid position. The LinkedHashMap keeps pick order, which
     * sets both the strip order and the order of Uris that AlbumHandler.returnImg hands back.
     */
    Map<ImageInfo, Integer> selectedImg = new LinkedHashMap<ImageInfo, Integer>();

    /**
     * Supplies isMulti, returnImg and the recycler that the strip's remove click uses.
     */
    AlbumHandler albumHandler;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView img;
        ConstraintLayout layout;

        public ViewHolder(View view) {
            super(view);
            layout = (ConstraintLayout) view;
            img = view.findViewById(R.id.itemImg);

            // Half the screen width matches the two spans of the staggered grid, with height left
            // to the image.
            ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
            layoutParams.width = MainActivity.screenWidth / 2;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            img.setLayoutParams(layoutParams);
            img.setMaxWidth(layoutParams.width);
            img.setMinimumWidth(layoutParams.width);


        }
    }

    public AlbumAdapter(List<ImageInfo> itemList, AlbumHandler albumHandler) {
        this.itemList = itemList;
        this.albumHandler = albumHandler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false);
        CheckBox checkBox = view.findViewById(R.id.imgCheckBox);
        checkBox.setChecked(false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CheckBox checkBox = holder.layout.findViewById(R.id.imgCheckBox);
        // Views are recycled, so the checkbox state is restored from the ImageInfo on every bind
        // rather than kept in the view.
        checkBox.setChecked(itemList.get(position).isCheck());
        // A fresh listener per bind holds this holder; the click handler reads the position from
        // it at click time.
        holder.img.setOnClickListener(new RecyclerImgClickHandler(this,holder));
        if(drawn.keySet().contains(position)){
            Bitmap bm = drawn.get(position);
            holder.img.setImageBitmap(bm);
        }else{
            // The placeholder stays until the task's onPostExecute replaces it.
            holder.img.setImageResource(R.drawable.d1);
            // AsyncImageLoad casts its arguments in exactly this order: adapter, holder, position.
            new AsyncImageLoad().execute(this,holder,position);
        }
    }

    /**
     * Rebuilds the strip from selectedImg. With JSMethod.selectedImgNum at 0, the first image
     * fills the large slot and the next four go to the first row, the rest to the last row. With
     * it nonzero there is no large slot and six images fit in the first row. Example with seven
     * picks and 0: index 0 is large, 1 to 4 go to the first row, 5 and 6 to the last row.
     */
    void updateSelected(View view){
        // Going through the root view lets this be called with either a grid cell or a strip
        // thumbnail as the view.
        View rootView = view.getRootView();
        LinearLayout parent = rootView.findViewById(R.id.firstSelectedImg);
        // All three containers are emptied so the rebuild never adds duplicates.
        parent.removeAllViews();
        parent.getLayoutParams().height = MainActivity.screenWidth / 3;
        LinearLayout firstRow = rootView.findViewById(R.id.firstRowSelectedImg);
        firstRow.removeAllViews();
        LinearLayout lastRow = rootView.findViewById(R.id.lastRowSelectedImg);
        lastRow.removeAllViews();
        int i = 0;
        for(Map.Entry<ImageInfo, Integer> c : selectedImg.entrySet()){
            SelectedImgView imgView;
            LinearLayout.LayoutParams param;
            int width;
            int height;
            LinearLayout l;
            if(i == 0 && JSMethod.selectedImgNum == 0){
                // Subtracting 2 leaves room for the 2-pixel left margin set below.
                width  = MainActivity.screenWidth / 3 - 2;
                height = width;
                l = parent;
            }else{
                width  = MainActivity.screenWidth / 6 - 2;
                height = width;
                if(i < 5 ||(JSMethod.selectedImgNum != 0 && i < 6)){
                    l = firstRow;
                }else{
                    l = lastRow;
                }
            }
            imgView = new SelectedImgView(MainActivity.self);
            imgView.num = c.getValue();
            param = new LinearLayout.LayoutParams(width, height);
            param.leftMargin = 2;
            param.topMargin  = 1;
            param.bottomMargin = 1;
            imgView.setLayoutParams(param);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Looked up by grid position. If that cell's thumbnail has not loaded yet, get returns
            // null and the view shows nothing.
            imgView.setImageBitmap(drawn.get(c.getValue()));
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectedImgView imgView = (SelectedImgView)view;
                    // Finds the entry by matching its stored position against this view's num.
                    Iterator<Map.Entry<ImageInfo, Integer>> it = selectedImg.entrySet().iterator();
                    while (it.hasNext()){
                        Map.Entry<ImageInfo, Integer> entry = it.next();
                        if(entry.getValue().equals(imgView.num)){
                            ImageInfo imageInfo = entry.getKey();
                            imageInfo.setCheck(false);
                            // Unchecks the checkbox that was recorded on the ImageInfo when it was
                            // selected.
                            imageInfo.getCheckBox().setChecked(false);
                            it.remove();
                            break;
                        }
                    }
                    // findViewByPosition returns null when that cell is off screen, in which case
                    // the bind step restores its state later from ImageInfo.
                    View layoutView = albumHandler.recycler.getLayoutManager().findViewByPosition(imgView.num);
                    if(layoutView != null){
                        CheckBox checkBox = layoutView.findViewById(R.id.imgCheckBox);
                        checkBox.setChecked(false);
                    }
                    updateSelected(view);
                }
            });
            l.addView(imgView);
            i++;
        }
    }

    /**
     * Returns null for a null or empty id. A non-numeric id makes Long.parseLong throw
     * NumberFormatException. Otherwise it queries MediaStore synchronously for the MINI_KIND
     * thumbnail, decoded as ARGB_8888.
     */
    public static Bitmap getThumbnailsFromImageId(String imageId){
        if(imageId == null || imageId.equals("")){
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        long imgId = Long.parseLong(imageId);
        return MediaStore.Images.Thumbnails.getThumbnail(MainActivity.contentResolver,imgId,MediaStore.Images.Thumbnails.MINI_KIND,options);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


}
