package com.cyvitec.Sazan;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cyvitec.Sazan.db_provider.RWContentProvider;
import com.cyvitec.Sazan.plugins.LightBrowserActivity;
import com.cyvitec.Sazan.plugins.LoadPlugins;
import com.cyvitec.Sazan.psychology.EysenckTestResults;
import com.cyvitec.Sazan.psychology.PsychologyStatus;
import com.cyvitec.Sazan.psychology.UserInterests;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer: the profile, the psychology screens, the plugin manager and one row per
 * stored plugin, grouped. A screen row shows its fragment in MainActivity's content area, a plugin
 * row opens the plugin in LightBrowserActivity.
 */
public class NavigationDrawerFragment extends Fragment {
    public static final int PROFILE_GROUP = 0;
    public static final int PSYCHOLOGY_GROUP = 1;
    public static final int PLUGINS_GROUP = 2;

    private static final int[] GROUPS = {R.string.drawer_profile, R.string.drawer_psychology, R.string.drawer_plugins};
    private static final int[][] SCREENS = {
            {R.string.drawer_profile},
            {R.string.drawer_status, R.string.drawer_interests, R.string.drawer_results, R.string.drawer_results_manage,
                    R.string.drawer_eysenck_test, R.string.drawer_mbti_test, R.string.drawer_keirsey_test},
            {R.string.drawer_plugins_manage}};

    /** The stored plugins: name, url and source type, in table order. */
    private final List<String[]> mPlugins = new ArrayList<>();
    private DrawerAdapter mAdapter;
    private ExpandableListView mListView;

    /** Shows the fragment in the activity's content area, tagged by its name. */
    public static void showFragment(FragmentActivity activity, MyFragmentExtends fragment, boolean addToBackStack) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.name());
        if (addToBackStack)
            transaction.addToBackStack(fragment.name());
        transaction.commit();
    }

    /** Creates the screen of a drawer row. */
    static MyFragmentExtends makeScreen(int group, int child) {
        if (group == PSYCHOLOGY_GROUP) {
            switch (child) {
                case 0:
                    return PsychologyStatus.newInstance();
                case 1:
                    return new UserInterests();
                default:
                    return EysenckTestResults.makeTest(child - 2);
            }
        }
        if (group == PLUGINS_GROUP)
            return new LoadPlugins();
        return new UserProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new DrawerAdapter();
        viewAdapterUpdate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = (ExpandableListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mListView.setAdapter(mAdapter);
        for (int group = 0; group < GROUPS.length; group++)
            mListView.expandGroup(group);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                select(groupPosition, childPosition);
                return true;
            }
        });
        return mListView;
    }

    /** Opens the row: its screen, or the plugin it names. */
    public void select(int group, int child) {
        if (group == PLUGINS_GROUP && child > 0) {
            String[] plugin = mPlugins.get(child - 1);
            String url = plugin[1];
            if (Integer.parseInt(plugin[2]) == LoadPlugins.PluginSourceType.LOCAL.ordinal())
                url = Uri.fromFile(new File(url)).toString();
            Intent intent = new Intent(getActivity(), LightBrowserActivity.class);
            intent.putExtra(LightBrowserActivity.URL, url);
            intent.putExtra(LightBrowserActivity.TITLE, plugin[0]);
            getActivity().startActivity(intent);
        } else {
            showFragment(getActivity(), makeScreen(group, child), false);
        }
    }

    /** Reloads the plugin rows from the plugins table. */
    public void viewAdapterUpdate() {
        mPlugins.clear();
        Cursor c = getActivity().getContentResolver().query(RWContentProvider.makeUri("plugins"),
                new String[]{"name", "url", "type"}, null, null, null);
        if (c != null) {
            while (c.moveToNext())
                mPlugins.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            c.close();
        }
        mAdapter.notifyDataSetChanged();
    }

    private class DrawerAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return GROUPS.length;
        }

        @Override
        public int getChildrenCount(int group) {
            return SCREENS[group].length + (group == PLUGINS_GROUP ? mPlugins.size() : 0);
        }

        @Override
        public Object getGroup(int group) {
            return getString(GROUPS[group]);
        }

        @Override
        public Object getChild(int group, int child) {
            if (child < SCREENS[group].length)
                return getString(SCREENS[group][child]);
            return mPlugins.get(child - SCREENS[group].length)[0];
        }

        @Override
        public long getGroupId(int group) {
            return group;
        }

        @Override
        public long getChildId(int group, int child) {
            return child;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
            View row = row(getGroup(group), convertView, parent);
            ((TextView) row.findViewById(R.id.textView1)).setTypeface(null, Typeface.BOLD);
            return row;
        }

        @Override
        public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
            return row(getChild(group, child), convertView, parent);
        }

        private View row(Object text, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);
            ((TextView) row.findViewById(R.id.textView1)).setText(text.toString());
            return row;
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            return true;
        }
    }
}
