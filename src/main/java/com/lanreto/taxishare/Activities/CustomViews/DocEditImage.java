/*
 * Shows a document image that is already stored on the server and lets the user delete it there.
 * The constructor stores the document Id and inflates the layout. setImage then loads a picture
 * from a URL. The clear button opens a yes/no dialog, and "yes" calls deleteDocument. That method
 * posts the Id to the "DeleteDoc" endpoint behind a progress dialog. If the reply's "Result" is
 * "Success", the view empties itself; any other outcome shows a failure toast.
 */
package com.lanreto.taxishare.Activities.CustomViews;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DocEditImage extends RelativeLayout {

    ImageView iv_image;
    ImageButton btn_clear;
    public String Id;
    public Bitmap bitmap;
    public int counter;
    Context context;

    ProgressDialog pd;

    /**
     * Id is stored before init runs, but no image is loaded here, so callers must call setImage
     * afterwards to show anything.
     */
    public DocEditImage(Context context, String ID, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.Id = ID;
        init(context, attrs);
    }

    /**
     * Picasso fetches the URL asynchronously and fills iv_image when done; iv_image exists only
     * because the constructor has already run init.
     */
    public void setImage(String url) {
        Picasso.with(context).load(url).into(iv_image);
    }

    private void init(Context context, AttributeSet attrs){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_image, this, true);

        iv_image = (ImageView) findViewById(R.id.iv_image);
        btn_clear = (ImageButton) findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(btn_clear_clk);

        // One progress dialog is created per view and reused by every delete attempt.
        pd = new ProgressDialog(context);

    }

    /**
     * The delete only starts from the positive button; the negative listener is empty, so "no"
     * just closes the dialog.
     */
    View.OnClickListener btn_clear_clk = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Delete document")
                    .setMessage("Are you sure you want to delete this document?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteDocument();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }
    };

    void deleteDocument() {
        pd.setTitle("Deleting document");
        pd.setMessage("Please wait...");
        pd.show();

        Map<String, String> map = new HashMap<>();
        // String concatenation turns a null Id into the text "null", so the request always carries
        // an "Id" value.
        map.put("Id", "" + Id);

        ApiManager.createFromBaseUrl("DeleteDoc", map, "POST", new Callback() {
            @Override
            public void done(String jsonResult) {
                // The dialog is dismissed before parsing, so it closes on success, on failure and
                // when an exception is thrown.
                pd.dismiss();

                try {
                    JSONObject obj = new JSONObject(jsonResult);
                    // getString throws if the reply has no "Result" key, which lands in the catch
                    // below. The comparison is case-sensitive, so "success" counts as a failure.
                    if(obj.getString("Result").equals("Success")) {
                        // Only the inflated children are removed; this layout itself stays
                        // attached to its parent as an empty view.
                        removeAllViews();
                        Toast.makeText(getContext(), "Document Deleted Successfully!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getContext(), "Failed to delete Document!", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(getContext(), "Failed to delete Document!", Toast.LENGTH_SHORT).show();
                }

            }
        }).execute();
    }
}
