/*
 * Handles taps on a grid cell's image by toggling that image in the adapter's selectedImg map and
 * its checkbox, then rebuilding the selected strip. Selection is capped at nine minus
 * JSMethod.selectedImgNum. In single-pick mode the first pick returns the result at once.
 */
package com.talvaro.wstoolkit.adapter;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.talvaro.wstoolkit.MainActivity;
import com.talvaro.wstoolkit.R;
import com.talvaro.wstoolkit.js.JSMethod;

import java.util.Iterator;
import java.util.Map;

class RecyclerImgClickHandler implements View.OnClickListener {

    AlbumAdapter.ViewHolder viewHolder;
    AlbumAdapter adapter;

    public RecyclerImgClickHandler(AlbumAdapter albumAdapter,AlbumAdapter.ViewHolder holder) {
        viewHolder = holder;
        adapter = albumAdapter;
    }

    @Override
    public void onClick(View view) {
        // Read at click time because the holder is rebound to other positions as the list scrolls.
        int position = viewHolder.getLayoutPosition();
        ImageInfo image = adapter.itemList.get(position);
        ConstraintLayout constraintLayout = (ConstraintLayout)view.getParent();
        CheckBox checkBox = constraintLayout.findViewById(R.id.imgCheckBox);
        if(image.isCheck()){
            image.setCheck(false);
            checkBox.setChecked(false);
            Iterator<Map.Entry<ImageInfo, Integer>> it = adapter.selectedImg.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<ImageInfo, Integer> entry = it.next();
                if(entry.getValue().equals(position)){
                    it.remove();
                    break;
                }
            }
        }else{
            // For example, with 3 already counted the cap is 6, so a seventh pick is refused with
            // a toast showing the limit.
            int maxSelect = 9 - JSMethod.selectedImgNum;
            if(adapter.selectedImg.size() >= maxSelect){
                Toast.makeText(MainActivity.self, "只可选择" + maxSelect + "张图片", Toast.LENGTH_SHORT).show();
                return;
            }
            adapter.selectedImg.put(image, position);
            if(!adapter.albumHandler.isMulti){
                adapter.albumHandler.returnImg();
            }
            checkBox.setChecked(true);
            image.setCheck(true);
            image.setCheckBox(checkBox);
        }
        adapter.updateSelected(view);
    }

}
