/*
 * Inflates its layout into itself and shows a title above a picture. Callers fill them later with
 * setTitle and setImage. Only the (Context, AttributeSet) constructor is defined, so the view is
 * created from layout XML.
 */
package com.lanreto.taxishare.Activities.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreto.taxishare.R;
import com.squareup.picasso.Picasso;

/**
 * A read-only document: its title above its picture.
 */
public class DocShowImage extends RelativeLayout {

    TextView tv_title;
    ImageView iv_image;
    /**
     * The context is kept for Picasso in setImage.
     */
    Context context;

    public DocShowImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    /**
     * Picasso loads asynchronously, so the picture appears later and this returns straight away.
     */
    public void setImage(String url) {
        Picasso.with(context).load(url).into(iv_image);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children its own, so the findViewById calls
        // below find them.
        inflater.inflate(R.layout.view_doc_show_image, this, true);

        tv_title = (TextView) findViewById(R.id.view_dsi_tv_title);
        iv_image = (ImageView) findViewById(R.id.view_dsi_iv_image);
    }
}
