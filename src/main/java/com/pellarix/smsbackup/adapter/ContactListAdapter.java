/*
 * Shows contacts in a searchable list. It keeps the full contact list and a second list of the
 * contacts on screen; the two start as the same list. The filter always scans the full list for
 * names that contain the typed text, ignoring case. It then swaps the matches in as the on-screen
 * list and redraws. getCount, getItem and getView all index into the on-screen list, so positions
 * refer to the current filter result.
 */
package com.pellarix.smsbackup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarix.smsbackup.ContactsModel;
import com.pellarix.smsbackup.R;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter implements Filterable {

    /**
     * The full source list. Filtering always reads from it, so each new query starts from all
     * contacts rather than from the previous result.
     */
    ArrayList<ContactsModel> list;
    LayoutInflater mInflater;
    /**
     * The rows currently shown. Each published filter result replaces it.
     */
    private ArrayList<ContactsModel> filteredList = null;
    private ItemFilter mFilter = new ItemFilter();
    Context context;

    public ContactListAdapter(Context context,ArrayList<ContactsModel> list) {
        this.context = context;
        this.list = list;
        // Until the first filter runs, every contact is shown.
        filteredList = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getItem(int i) {
        return filteredList.get(i);
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View v = mInflater.inflate(R.layout.list_textview, null);
        TextView tv = v.findViewById(R.id.contact);
        // A contact with no name is shown by its phone number instead.
        if (filteredList.get(i).getName() == null) {
            tv.setText(filteredList.get(i).getPhoneNo());
        } else {
            tv.setText(filteredList.get(i).getName());
        }

        return v;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so after filtering the same contact can get a different
        // id.
        return i;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both sides are lowercased, so the match ignores case: "AB" matches the name "cab".
            String filterString = constraint.toString().toLowerCase();
            System.out.println("filter string >>>" + filterString);
            FilterResults results = new FilterResults();
            final ArrayList<ContactsModel> list = ContactListAdapter.this.list;

            int count = list.size();
            final ArrayList<ContactsModel> nList = new ArrayList<>();

            String filterableString;

            // An empty query matches every non-null name, because contains("") is true. So
            // clearing the search shows all named contacts but leaves out unnamed ones.
            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getName();
                // contacts without a name cannot match a name filter
                if (filterableString != null && filterableString.toLowerCase().contains(filterString)) {
                    System.out.println("filterable string >>>" + filterableString);
                    nList.add(list.get(i));
                }
            }

            results.values = nList;
            results.count = nList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Even with zero matches, the empty result is still published below, so the list shows
            // no rows.
            if (results.count == 0) {
                Toast.makeText(context, "No records found", Toast.LENGTH_SHORT).show();
            }
            // The Filter framework runs publishResults on the UI thread, so swapping the list and
            // notifying here is done on the thread that draws the rows.
            filteredList = (ArrayList<ContactsModel>) results.values;
            notifyDataSetChanged();
        }

    }
}
