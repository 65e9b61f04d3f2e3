/*
 * Feeds a ListView of saved test results keyed by date, and lets the user tick rows and edit each
 * result's comment. The date keys are copied into a list, so a row position maps to a date. That
 * date selects the ResultsData and the row's selection state, and, once formatted, the
 * comma-separated id list in mapDate2Ids. Selection lives in one-element Boolean arrays that
 * getView hands to each row holder, so checkbox clicks write straight into the map returned by
 * checked(). A comment edit goes through the single EditText found in the root view and is saved
 * both to the model and to the content provider.
 */
package com.cyvitec.Sazan.psychology;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.db_provider.RWContentProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EysenckResultManageAdapter extends BaseAdapter {
    private Activity mContext = null;
    Map<Date, ResultsData> results = null;
    Map<String, String> mapDate2Ids;    //'ids' is string of, for example, "1,2,5" for SQL expression 'in (...)' -- where X in (1,2,5) ...
    /**
     * One-element array per date, so a row's checkbox listener can change the value in place and
     * the caller sees the change through checked().
     */
    private HashMap<Date,Boolean[]> myChecked = new HashMap<Date,Boolean[]>();
    /**
     * Dates in the iteration order of the map's key set at construction. A row position is an
     * index here, so getCount, getItem and getView all depend on it.
     */
    private List<Date> mDate = new ArrayList<Date>();
    boolean defaultCheked = false;  // used when an item has no select state yet

    public EysenckResultManageAdapter(Activity context, Map<Date, ResultsData> res, Map<String, String> mapDate2Ids, View rootView, boolean defaultCheked) {
        mContext = context;
        results = res;
        this.mapDate2Ids = mapDate2Ids;
        mRootView = rootView;
        // The comment editor belongs to the root view, not to a row, and every row's comment click
        // reuses this one EditText.
        mComment = (EditText) mRootView.findViewById(R.id.comment);
        for(Date d: res.keySet())
            mDate.add(d);
        this.defaultCheked = defaultCheked;
    }

    public EysenckResultManageAdapter(Activity context, Map<Date, ResultsData> res, Map<String, String> mapDate2Ids, View rootView) {
        this(context, res, mapDate2Ids, rootView, false);
    }


    @Override
    public int getCount() {
        return mDate.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(mDate.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String date;
        final EysenckResultManageItem viewHolder;
        // Rows are recycled: a new layout and holder are made only when no old view is given.
        // Otherwise the holder stored in the tag is reused and fully refilled below, listeners
        // included.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.eysenk_result_manage_item, parent, false);
            viewHolder = new EysenckResultManageItem(mContext, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EysenckResultManageItem) convertView.getTag();
        }

        // Formatted with the same formatter that builds the keys of mapDate2Ids.
        date = EysenckTestResultsManage.dateFormat.format(mDate.get(position));

        // get select state of a element
        // if it is NULL then use defaultCheked
        Boolean[] check = myChecked.get(mDate.get(position));
        // A date seen for the first time gets defaultCheked and is stored right away, so later
        // ticks persist when the row scrolls out and back.
        if(check == null) {
            check = new Boolean[]{new Boolean(defaultCheked)};
            myChecked.put(mDate.get(position), check);
        }

        // A fresh listener tied to this position and holder replaces whatever the recycled holder
        // carried before.
        EditTextListener editText = new EditTextListener(position, viewHolder);
        viewHolder.bind(check, editText);

        ResultsData res = this.results.get(mDate.get(position));
        viewHolder.setResult(res.result2string(mContext));
        viewHolder.setResultDate(date);
        viewHolder.setDrawable(ResultDescriptionItem.getIcon(mContext, res));
        viewHolder.setMasked(res.masked);
        // Runs after setMasked, so the comment color ends up black or gray depending on whether a
        // comment exists. An empty comment shows the gray placeholder text.
        if (!res.comment.isEmpty()) {
            viewHolder.setComment(res.comment);
            viewHolder.mComment.setTextColor(Color.BLACK);
        } else {
            viewHolder.mComment.setTextColor(Color.GRAY);
            viewHolder.setComment("add comment:");
        }
        // setChecked does not fire the click listener, so restoring the box here does not write
        // back into the array.
        viewHolder.setCheck(check[0]);
        return convertView;
    }


    EditText mComment;
    View mRootView;

    /**
     * Returns the live map, not a copy. Dates whose rows were never shown by getView have no
     * entry.
     */
    public HashMap<Date,Boolean[]> checked(){
        return myChecked;
    }


    /**
     * Removes the date from all four collections so positions, selection and id lookup stay in
     * step. It does not call notifyDataSetChanged itself.
     */
    public void delete(Date date){
        results.remove(date);
        myChecked.remove(date);
        mDate.remove(date);
        mapDate2Ids.remove(EysenckTestResultsManage.dateFormat.format(date));
    }


    /**
     * Click on the comment in the Item
     */
    class EditTextListener implements  View.OnClickListener {
        /**
         * List position of the row, resolved to a date through mDate each time it is used.
         */
        int itemId;
        EysenckResultManageItem mHolder;

        EditTextListener(int itemId, EysenckResultManageItem holder) {
            this.itemId = itemId;
            this.mHolder = holder;
        }

        @Override
        public void onClick(View v) {
            // Shows the shared editor filled with the stored comment, then forces the soft
            // keyboard open.
            mComment.setVisibility(View.VISIBLE);
            String comment = results.get(mDate.get(itemId)).comment;
            mComment.setText(comment);
            mComment.requestFocus();
            final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            // A TextView keeps only one editor action listener, so each click replaces the one set
            // by an earlier click.
            mComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action commits. The text goes to the row, the model and the
                    // database, and the editor is hidden again.
                    if (EditorInfo.IME_ACTION_DONE == actionId) {
                        String newComment = mComment.getText().toString();
                        mHolder.setComment(newComment);
                        mComment.setVisibility(View.INVISIBLE);
                        results.get(mDate.get(itemId)).comment = newComment;
                        notifyDataSetChanged();
                        // Toggling again with the same flag closes the keyboard that the click
                        // opened.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                        String date = EysenckTestResultsManage.dateFormat.format(mDate.get(itemId));
                        ContentValues val = new ContentValues();
                        val.put("comment", newComment.toString());
                        // Updates every eysenck_test_results row whose _id is in the list stored
                        // for this date, so all rows saved under that date get the same comment.
                        mContext.getContentResolver().update(
                                RWContentProvider.makeUri("eysenck_test_results"),
                                val,
                                "eysenck_test_results._id IN (" +
                                        mapDate2Ids.get(date) + ")",
                                null);
                    }

                    // Returning false lets the editor's default handling of the action run as
                    // well.
                    return false;
                }
            });



        }



    }


}
