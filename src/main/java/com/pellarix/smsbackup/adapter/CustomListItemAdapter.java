package com.pellarix.smsbackup.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellarix.smsbackup.R;

/**
 * Row adapter pairing each entry of titles with the drawable at the same index in imageId; both
 * arrays must be at least as long as titles.
 */
public class CustomListItemAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] titles;
    private final int[] imageId;

    public CustomListItemAdapter(Activity context, String[] titles, int[] imageId) {
        super( context, R.layout.list_item_deatils,titles );
        this.context = context;
        this.titles = titles;
        this.imageId = imageId;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate( R.layout.list_item_deatils, null, true );

        TextView txtTitle = rowView.findViewById( R.id.txt );
        ImageView imageView = rowView.findViewById( R.id.img );

        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        txtTitle.setText( titles[i] );

        // imageId[i] must be a valid drawable resource id, or this throws.
        imageView.setImageResource( imageId[i] );

        return rowView;
    }
}
