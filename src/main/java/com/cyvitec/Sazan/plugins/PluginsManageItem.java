package com.cyvitec.Sazan.plugins;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyvitec.Sazan.R;

/**
 * The views of a plugins_manage_item row; the row's check box keeps its state in the array bound to it.
 */
public class PluginsManageItem {
    private CheckBox mCheckBox;
    private TextView mName;
    private TextView mUrl;

    private Boolean[] mCheck = null;

    public PluginsManageItem(Activity context, View rootView) {
        mCheckBox = (CheckBox) rootView.findViewById(R.id.plugin_checkBox);
        mName = (TextView) rootView.findViewById(R.id.plugin_item_name);
        mUrl = (TextView) rootView.findViewById(R.id.plugin_item_url);

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCheck[0] = isChecked;
            }
        });
    }

    public void bind(Boolean[] check) {
        mCheck = check;
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public void setName(String name) {
        mName.setText(name);
    }

    public void setUrl(String url) {
        mUrl.setText(url);
    }
}
