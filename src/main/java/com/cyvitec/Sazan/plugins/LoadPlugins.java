/*
 * Lets the user register a plugin, given as a name plus a file path or web address, and remove
 * registered ones. A pair of radio buttons chooses local or online mode. The browse button then
 * opens either a file picker or a web search activity. Either result fills the name and address
 * fields and is saved in default shared preferences, so a recreated view shows it again.
 * Registration inserts a row into the provider's plugins table, clears the fields, refreshes the
 * main activity's navigation drawer and reloads the list. Unregistration deletes the rows checked
 * in the adapter with one id-in query.
 */
package com.cyvitec.Sazan.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyvitec.Sazan.MainActivity;
import com.cyvitec.Sazan.MyFragmentExtends;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.db_provider.RWContentProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Fragment for registering plugins from a local file or an online list
 * and for removing registered plugins.
 */
public class LoadPlugins extends MyFragmentExtends {
    private static final String TAG = "LoadPlugins";

    /**
     * Preference key for the pending address. The name and mode keys below are stored alongside
     * it, and clearRegFields resets the address and name.
     */
    private static final String URL = "LoadPlugins_URL";

    /**
     * Stored in the plugins table by ordinal, so LOCAL is 0 and ONLINE is 1. Reordering the
     * constants changes what existing rows mean.
     */
    public enum PluginSourceType {
        LOCAL,
        ONLINE
    }

    @Override
    protected String name() {
        return "LoadPlugins";
    }

    static final String GLOBAL_SEARCH = "http://www.google.com";
    /**
     * Default start address for the online browser, used when the private preferences hold no
     * URLPlugins value.
     */
    static final String ECHELON_PLAGINS_URL = "https://203.0.113.10:8081/plugins/api/list";

    static LoadPlugins mInstance = null;

    private OnFragmentInteractionListener mListener;

    /**
     * Pending plugin address: a local path in local mode, or a web address returned by the web
     * search in online mode.
     */
    String FilePath;

    /**
     * Request codes that onActivityResult uses to tell the file picker's result from the web
     * search's.
     */
    final int PICKFILE_RESULT_CODE = 2048;
    final int INTERNET_RESULT_CODE = 1024;
    private static final String NAME = "LoadPlugins_NAME";

    private static final String ISONLINE = "LoadPlugins_ISONLINE";
    boolean isOnline;

    View mRootView = null;
    TextView mPluginName = null;
    TextView mPluginUrl = null;
    PluginsManageAdapter adapter = null;

    /**
     * Returns the cached fragment, creating it on the first call. onDestroy clears the cache, so
     * the next call makes a fresh fragment.
     */
    public static LoadPlugins instance() {
        if (mInstance == null)
            mInstance = new LoadPlugins();
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Queries _id, name and url for every plugins row and wraps them in a new adapter. Because the
     * adapter is new, every checkbox resets to unchecked. If the query returns null, the old
     * adapter and list stay as they were.
     */
    void updatePluginsList(){
        List<PluginsManageAdapter.Data> plagins = new ArrayList<>();
        Cursor c = getActivity().getContentResolver().query(RWContentProvider.makeUri("plugins"), new String[]{"_id", "name", "url"}, null, null, null);

        if(c != null){
            if (c.moveToFirst()) {
                do {
                    // Columns are read by projection index: 0 is _id, 1 is name and 2 is url.
                    plagins.add(new PluginsManageAdapter.Data(c.getInt(0), c.getString(1), c.getString(2)));
                } while(c.moveToNext());
            }

            adapter = new PluginsManageAdapter(getActivity(), plagins, mRootView);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            c.close();
        }
    }

    ListView listView;
    ImageButton browserButton;
    /**
     * Brings the browse button's listener and icon, and both radio buttons, in line with isOnline.
     * It needs browserButton and mRootView set beforehand. Activity.getDrawable exists only from
     * API 21, so older versions go through Resources.
     */
    void switchMode() {
        if (isOnline) {
            browserButton.setOnClickListener(onlineBrowserListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                browserButton.setImageDrawable(getActivity().getDrawable(R.drawable.internet));
            } else {
                browserButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.internet));
            }
            ((RadioButton) mRootView.findViewById(R.id.onlineRadioButton)).setChecked(true);
            ((RadioButton) mRootView.findViewById(R.id.localeRadioButton)).setChecked(false);
        } else {
            Log.d(TAG, "switch to offline");
            browserButton.setOnClickListener(fileBrowserListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                browserButton.setImageDrawable(getActivity().getDrawable(R.drawable.file_browser));
            } else {
                //noinspection deprecation
                browserButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.file_browser));
            }
            ((RadioButton) mRootView.findViewById(R.id.onlineRadioButton)).setChecked(false);
            ((RadioButton) mRootView.findViewById(R.id.localeRadioButton)).setChecked(true);
        }
    }

    /**
     * Resets both the stored and the shown name and address: the name to the default string
     * resource and the address to empty. pluginName later treats that default name as unset.
     */
    void clearRegFields() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sp.edit();

        ed.putString(URL, "");
        ed.putString(NAME, getString(R.string.default_plugin_name));
        ed.commit();

        FilePath = "";
        mPluginName.setText(getString(R.string.default_plugin_name));
        mPluginUrl.setText(FilePath);
    }
    /**
     * Tries a custom file-pick action first. If no activity handles it, it falls back to a chooser
     * for ACTION_GET_CONTENT of any type. Both routes report under PICKFILE_RESULT_CODE.
     */
    final View.OnClickListener fileBrowserListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent fileintent = new Intent();
            fileintent.setAction("com.sec.android.app.myfiles.PICK_DATA");
            fileintent.putExtra("CONTENT_TYPE", "*/*");

            try {
                startActivityForResult(fileintent, PICKFILE_RESULT_CODE);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity can handle picking a file. Showing alternatives.");
                Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
                getContent.setType("*/*");
                startActivityForResult(Intent.createChooser(getContent, null), PICKFILE_RESULT_CODE);
            }
        }
    };

    final View.OnClickListener onlineBrowserListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), WebSearchActivity.class);
            // The start address is read from the private "Sazan" preferences under URLPlugins,
            // falling back to the default list address.
            intent.putExtra("WebSearchActivity_URL", getContext().getSharedPreferences("Sazan", Context.MODE_PRIVATE).getString("URLPlugins", LoadPlugins.ECHELON_PLAGINS_URL));

            try {
                startActivityForResult(intent, INTERNET_RESULT_CODE);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity can handle picking a file. Showing alternatives.");
            }
        }
    };
    /**
     * Sets the mode from whichever radio button was clicked, applies it to the button, and saves
     * it. It then clears the pending fields, so an address picked in the other mode is discarded.
     */
    final View.OnClickListener onRadioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton) v;
            isOnline = rb.getId() == R.id.onlineRadioButton;
            switchMode();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor ed = sp.edit();

            ed.putBoolean(ISONLINE, isOnline);
            ed.commit();

            clearRegFields();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_load_plugins, container, false);

        listView = (ListView) mRootView.findViewById(R.id.plugins);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Mode defaults to local when nothing is stored yet.
        isOnline = sp.getBoolean(ISONLINE, false);

        mPluginName = (TextView) mRootView.findViewById(R.id.plugin_name);
        mPluginUrl = (TextView) mRootView.findViewById(R.id.plugin_url);
        mComment = (EditText) mRootView.findViewById(R.id.comment);
        mPluginName.setOnClickListener(new EditTextListener(mPluginName, getContext()));
        mPluginUrl.setOnClickListener(new EditTextListener(mPluginUrl, getContext()));

        browserButton = (ImageButton) mRootView.findViewById(R.id.local_load);
        // Runs only after browserButton and mRootView are assigned, since switchMode uses both.
        switchMode();

        ((RadioButton) mRootView.findViewById(R.id.onlineRadioButton)).setOnClickListener(onRadioListener);
        ((RadioButton) mRootView.findViewById(R.id.localeRadioButton)).setOnClickListener(onRadioListener);

        // Restores the address chosen before the view was last destroyed, or an empty string if
        // there is none.
        FilePath = sp.getString(URL, "");
        Log.d(TAG, "sp.FilePath: " + FilePath);

        Button registration = (Button) mRootView.findViewById(R.id.registration);
        registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues value = new ContentValues();
                value.put("name", mPluginName.getText().toString());
                // The type is the enum ordinal for the current mode. The name and address are
                // taken from what the fields show, whether or not the user edited them.
                value.put("type", isOnline ? PluginSourceType.ONLINE.ordinal() : PluginSourceType.LOCAL.ordinal());
                value.put("url", mPluginUrl.getText().toString());

                getActivity().getContentResolver().insert(RWContentProvider.makeUri("plugins"), value);
                // After the insert, the fields are cleared, the drawer's adapter is refreshed and
                // the list is reloaded, so the new row appears in both places.
                clearRegFields();
                ((MainActivity) getActivity()).getmNavigationDrawerFragment().viewAdapterUpdate();
                updatePluginsList();
            }
        });

        Button unregistration = (Button) mRootView.findViewById(R.id.unregistration);
        unregistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapter != null){
                    // Map keys are list positions, so each checked position is turned back into
                    // its database id through the adapter's item at that position.
                    HashMap<Integer, Boolean[]> checkeds = adapter.checked();
                    ArrayList<String> inEl = new ArrayList<>();
                    // Builds "_id in (?, ?, ...)" with one placeholder per checked plugin
                    StringBuilder inPart = new StringBuilder("_id").append(" in (");

                    for(Map.Entry<Integer, Boolean[]> el : checkeds.entrySet()){
                        if(el.getValue()[0]){
                            inEl.add(String.valueOf(((PluginsManageAdapter.Data)adapter.getItem(el.getKey())).id));
                            // For checked ids 3 and 7, the clause becomes "_id in (?, ?)" with the
                            // arguments {"3", "7"}. A comma goes only before the second and later
                            // placeholders.
                            if(inEl.size() != 1) inPart.append(", ");
                            inPart.append("?");
                        }
                    }

                    // With nothing checked, no delete runs and the clause is never closed. The
                    // drawer refresh is also skipped.
                    if(!inEl.isEmpty()){
                        inPart.append(")");
                        getActivity().getContentResolver().delete(RWContentProvider.makeUri("plugins"), inPart.toString(), inEl.toArray(new String[inEl.size()]));
                        updatePluginsList();
                        ((MainActivity) getActivity()).getmNavigationDrawerFragment().viewAdapterUpdate();
                    }

                }
            }
        });

        updatePluginsList();

        Log.d(TAG, "set FilePath: " + FilePath);
        // The name comes from pluginName, which prefers a stored name over the title of the page
        // at the restored path.
        mPluginName.setText(pluginName(FilePath));
        mPluginUrl.setText(FilePath);

        return mRootView;
    }

    /**
     * Parses the file at path as HTML with jsoup, passing no charset, and returns its title. A
     * page with no title element gives an empty string. A null or empty path, or a read error,
     * gives null.
     */
    String readTitle(String path) {
        String name = null;
        if (path != null && !path.isEmpty()) {
            File input = new File(path);
            try {
                Document doc = Jsoup.parse(input, null);
                Log.d(TAG, "title: " + doc.title());
                name = doc.title();
            } catch (IOException e) {
                Log.d(TAG, "couldnt get title e: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * A stored name wins if it is neither empty nor the default string. Otherwise the file's HTML
     * title is tried, and the stored value is kept only when the title is null. For example, with
     * the default name stored and a file titled "Notes", the result is "Notes". The parameter
     * shadows the field of the same name.
     */
    String pluginName(String FilePath) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String name = sp.getString(NAME, getString(R.string.default_plugin_name));

        if (!name.isEmpty() && !name.equals(getString(R.string.default_plugin_name))) {
            Log.d(TAG, "User names the plugin as\"" + name + "\"");
        } else if (FilePath != null) {
            String title = readTitle(FilePath);
            if (title != null)
                name = title;
            Log.d(TAG, "Set default plugin name as\"" + name + "\"");
        }
        return name;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult with intent " + data);
        if (data != null) {
            switch (requestCode) {
                case PICKFILE_RESULT_CODE:
                    if (resultCode == Activity.RESULT_OK) {
                        // Only the path part of the returned URI is kept and saved; the scheme and
                        // authority are dropped.
                        FilePath = data.getData().getPath();
                        Log.d(TAG, "get file with Plagin:" + FilePath);

                        mPluginName.setText(pluginName(FilePath));
                        mPluginUrl.setText(FilePath);

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor ed = sp.edit();

                        ed.putString(URL, FilePath);
                        ed.commit();
                    }
                    break;
                case INTERNET_RESULT_CODE:
                    if (resultCode == Activity.RESULT_OK) {
                        // The web search returns both the address and the title as extras. The
                        // title is stored as the name, so pluginName keeps it over any file title
                        // when the view is recreated.
                        FilePath = data.getStringExtra("WebSearchActivity_URL");
                        final String name = data.getStringExtra("WebSearchActivity_TITLE");

                        Log.d(TAG, "get file with Plagin:" + FilePath + " name: " + name);
                        mPluginName.setText(name);
                        mPluginUrl.setText(FilePath);

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor ed = sp.edit();

                        ed.putString(URL, FilePath);
                        ed.putString(NAME, name);
                        ed.commit();
                    }
                    break;
            }

        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cached singleton only if it is this fragment, so a newer instance stays
        // cached.
        if (mInstance == this)
            mInstance = null;
    }

    EditText mComment;
    /**
     * Opens the shared edit box over a field: it copies the field's text in, focuses the box and
     * forces the soft keyboard. On the Done action, the edited text is written back to that field
     * and the box is hidden. Each click replaces the box's editor listener, so Done writes to the
     * field that was clicked last.
     */
    class EditTextListener implements View.OnClickListener {
        TextView mHolder;
        Context mContext;
        EditTextListener(TextView holder, Context context) {
            mHolder = holder;
            mContext = context;
        }

        @Override
        public void onClick(View v) {
            mComment.setVisibility(View.VISIBLE);
            mComment.setText(mHolder.getText());
            mComment.requestFocus();

            InputMethodManager inputManager = (InputMethodManager)
                    mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            mComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(EditorInfo.IME_ACTION_DONE == actionId)
                    {
                        String newComment = mComment.getText().toString();
                        mHolder.setText(newComment);
                        mComment.setVisibility(View.INVISIBLE);
                    }
                    // Returning false also leaves the Done action to the text view's default
                    // handling.
                    return false;
                }
            });


        }
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
