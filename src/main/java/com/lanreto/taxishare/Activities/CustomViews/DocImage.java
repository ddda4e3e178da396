/*
 * Shows a locally chosen bitmap in the same image layout, with a clear button. Clearing empties
 * the view and removes the entry keyed by counter from the static documents collection of the
 * screen named by classname. Callers must set counter to the key they used when adding the
 * document. Only the exact names "Vehicle_Register" and "Edit_Vehicle" cause any removal.
 */
package com.lanreto.taxishare.Activities.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanreto.taxishare.Activities.Activities.Edit_Vehicle;
import com.lanreto.taxishare.Activities.Activities.Vehicle_Register;
import com.lanreto.taxishare.R;

public class DocImage extends RelativeLayout {

    ImageView iv_image;
    ImageButton btn_clear;

    String Classname;
    public Bitmap bitmap;
    public int counter;
    /**
     * Classname is assigned after init, which only registers the click listener; it is first read
     * when the button is clicked.
     */
    public DocImage(Context context, String classname, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        Classname = classname;
    }

    /**
     * The bitmap is kept in the public field as well as displayed, so callers can read it back
     * later, for example to upload it.
     */
    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        iv_image.setImageBitmap(bitmap);
    }

    private void init(Context context, AttributeSet attrs){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_image, this, true);

        iv_image = (ImageView) findViewById(R.id.iv_image);
        btn_clear = (ImageButton) findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(btn_clear_clk);
    }

    View.OnClickListener btn_clear_clk = new OnClickListener() {
        @Override
        public void onClick(View v) {
            removeAllViews();
            // For any other classname the view still empties, but no document entry is removed.
            if(Classname.equals("Vehicle_Register")) {
                // The key is counter as a decimal string; for example, counter 3 removes "3".
                Vehicle_Register.documents.remove("" + counter);
            }
            else if(Classname.equals("Edit_Vehicle")) {
                Edit_Vehicle.documents.remove("" + counter);
            }
        }
    };
}
