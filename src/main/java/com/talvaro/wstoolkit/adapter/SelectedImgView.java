/*
 * Image view for the selected strip; num holds the grid position of the image it shows.
 */
package com.talvaro.wstoolkit.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

class SelectedImgView extends AppCompatImageView{

    Integer num;

    public SelectedImgView(Context context) {
        super(context);
    }
}
