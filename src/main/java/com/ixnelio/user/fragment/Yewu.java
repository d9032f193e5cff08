/*
 * A fragment that shows a list built from a JSON array passed in as a string argument. newInstance
 * stores the string under "title", and onCreateView parses it into a Work_infoBaseAdapter on a
 * ListView created in code.
 */
package com.ixnelio.user.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixnelio.user.adapter.Work_infoBaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class Yewu extends Fragment {
    private ListView lv;
    private static final String BUNDLE_TITLE = "title";
    private String mTitle;

    /**
     * Kept public and empty so the system can recreate the fragment, with its arguments restored
     * from the bundle.
     */
    public Yewu() {
    }

    public static Yewu newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TITLE, title);

        Yewu txtFragment = new Yewu();
        txtFragment.setArguments(bundle);

        return txtFragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lv = new ListView(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString(BUNDLE_TITLE);
            // An empty string skips parsing, and a string that isn't a JSON array only logs the
            // exception; either way the returned list has no adapter.
            if (!mTitle.equals("")) {
                try {
                    JSONArray array = new JSONArray(mTitle);
                    lv.setAdapter(new Work_infoBaseAdapter(array, getActivity()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return lv;
    }
}
