/*
 * List adapter for the country picker. It binds CountryItem rows into the coogame_country_item
 * layout and reuses row views through a ViewHolder kept in each view's tag. A letter header shows
 * only where a row's sortLetter differs from the row above, so the list must already be grouped by
 * letter, as CountryComparator orders it, or headers repeat. updateList swaps the whole list and
 * redraws.
 */
package com.zalbezo.gp.ctool;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalbezo.gp.utils.MResource;

import java.util.List;

/**
 * Rows of the country picker: name and "+number", with the letter header over the first country
 * of each sort letter.
 */
public class CountryAdapter extends BaseAdapter {
    private Activity activity;
    private List<CountryItem> list;

    public CountryAdapter(Activity activity, List<CountryItem> list) {
        this.activity = activity;
        this.list = list;
    }

    public void updateList(List<CountryItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * The row's index in the list; CountryDialog looks the country up by it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the ListView attaches the row itself.
            convertView = View.inflate(activity, MResource.getIdByName(activity, "layout", "coogame_country_item"), null);
            holder = new ViewHolder();
            holder.letter = convertView.findViewById(MResource.getIdByName(activity, "id", "country_item_letter"));
            holder.name = convertView.findViewById(MResource.getIdByName(activity, "id", "country_item_name"));
            holder.number = convertView.findViewById(MResource.getIdByName(activity, "id", "country_item_number"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CountryItem item = list.get(position);
        // A null letter is shown as "#", the side bar's last entry.
        String letter = item.sortLetter == null ? "#" : item.sortLetter;
        // The raw letters are compared, so neighbouring null letters share one "#" header. For
        // example, letters A, A, B show headers on rows 0 and 2.
        if (position == 0 || !TextUtils.equals(list.get(position - 1).sortLetter, item.sortLetter)) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(letter);
        } else {
            holder.letter.setVisibility(View.GONE);
        }
        holder.name.setText(item.name);
        // The plus sign is added here and is not part of the item's number.
        holder.number.setText("+" + item.number);
        return convertView;
    }

    private static class ViewHolder {
        TextView letter;
        TextView name;
        TextView number;
    }
}
