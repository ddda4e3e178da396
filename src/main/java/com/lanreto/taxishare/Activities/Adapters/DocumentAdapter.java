/*
 * Shows a list of bitmaps in a RecyclerView, each row with an image and a clear button that
 * removes that bitmap. The caller's List is stored, not copied, so AddBitmap and the clear button
 * change the caller's list directly. Both redraw every row after each change.
 */
package com.lanreto.taxishare.Activities.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lanreto.taxishare.R;

import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder> {
    List<Bitmap> list;
    Context context;

    public DocumentAdapter(List<Bitmap> list,Context context) {
        this.list = list;
        this.context=context;
    }

    public  class ViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener{

        public ImageView iv_image;
        public ImageButton btn_clear;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_image=(ImageView)itemView.findViewById(R.id.iv_image);
            btn_clear=(ImageButton) itemView.findViewById(R.id.btn_clear);
            // The click listener is a field of this holder, so getAdapterPosition inside it refers
            // to this row's current position.
            btn_clear.setOnClickListener(btn_clear_clk);
        }

        @Override
        public void onClick(View v) {

        }
    View.OnClickListener btn_clear_clk=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i= getAdapterPosition();
            // -1 while the list waits for its relayout after an earlier removal.
            if (i == RecyclerView.NO_POSITION) return;
            // Removes from the shared list before notifying, so the redraw already sees one fewer
            // item.
            list.remove(i);
            notifyDataSetChanged();
        }
    };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_image, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only the image is rebound. The clear button's listener was set once when the holder was
        // created, and it looks up its position at click time.
        holder.iv_image.setImageBitmap(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Appends to the end of the shared list, so the new bitmap becomes the last row.
     */
    public void AddBitmap(Bitmap bitmap){
        list.add(bitmap);
        notifyDataSetChanged();
    }
}
