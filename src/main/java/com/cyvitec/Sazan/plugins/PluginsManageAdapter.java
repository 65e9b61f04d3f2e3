/*
 * List adapter for registered plugins. Each row shows a name, an address and a checked state. Rows
 * reuse recycled views through a holder kept in the view's tag. Each position owns a one-element
 * Boolean array that is kept in a map keyed by position and passed to the holder, so the row and
 * the map share one mutable value. checked() hands that map to the owner to find the selected
 * positions.
 */
package com.cyvitec.Sazan.plugins;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvitec.Sazan.R;

import java.util.HashMap;
import java.util.List;

public class PluginsManageAdapter extends BaseAdapter {
    public static class Data{
        /**
         * A Data built with the no-argument constructor keeps these defaults: id -1 and empty
         * strings.
         */
        public int id = -1;
        public String name = "";
        public String url = "";

        public Data(){}

        public Data(int id, String name, String url){
            this.id = id;
            this.name = name;
            this.url = url;
        }
    }

    private Activity mContext = null;

    List<Data> results = null;

    private HashMap <Integer, Boolean[]> myChecked = new HashMap<>();

    View mRootView;

    public PluginsManageAdapter(Activity context, List<Data> res, View rootView) {
        mContext = context;
        results = res;
        mRootView = rootView;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return  results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are list positions, not database ids. The database id is in Data.id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        PluginsManageItem viewHolder = null;

        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.plugins_manage_item, parent, false);
            viewHolder = new PluginsManageItem(mContext, row);
            row.setTag(viewHolder);
        }
        else
        {
            viewHolder = (PluginsManageItem)row.getTag();
        }

        // Checked state is kept per position so it survives view recycling
        Boolean [] check = myChecked.get(position);

        // A position seen for the first time starts unchecked, and its array is stored so later
        // rebinds and checked() see the same object.
        if(check == null){
            check = new Boolean[]{new Boolean(false)};
            myChecked.put(position, check);
        }

        viewHolder.bind(check);

        Data res = results.get(position);

        viewHolder.setChecked(check[0]);
        viewHolder.setName(res.name);
        viewHolder.setUrl(res.url);

        return row;
    }

    /**
     * Returns the live map rather than a copy. Its keys are positions and are valid for this
     * adapter's list only; a reload builds a new adapter with an empty map.
     */
    public HashMap <Integer, Boolean[]> checked(){
        return myChecked;
    }
}
