/*
 * Shows the city, state and zip search fields and copies them to and from the activity's string
 * store. delegate must be set before saveSearch, renderPrefs or onCreateView runs, since each of
 * them uses it.
 */
package com.valdabex.NeedleTravel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SearchFragment extends Fragment {
    public static final String ARG_SECTION_NUMBER = "section_number";
    MainActivity delegate;
    View rootView;

    /**
     * Returns null until the view exists, or if the field is missing. saveSearch then stores null,
     * which getString reads back as its default.
     */
    public String getField(int id) {
        if (rootView == null) {
            return null;
        }

        TextView loc = (TextView) rootView.findViewById(id);
        String term = null;
        if (loc != null) {
            term = String.valueOf(loc.getText());
        }
        return term;
    }

    public void setField(int id,String txt) {
        if (rootView == null) {
            return;
        }

        TextView loc = (TextView) rootView.findViewById(id);
        if (loc != null) {
            loc.setText(txt);
        }
    }

    public void saveSearch() {
        delegate.putString("city",getField(R.id.EditCity));
        delegate.putString("state",getField(R.id.EditState));
        delegate.putString("zip",getField(R.id.EditZip));
    }

    /**
     * Called from onCreateView so that a newly created view shows the stored values; before that
     * point, setField does nothing.
     */
    public void renderPrefs() {
        setField(R.id.EditCity,delegate.getString("city",""));
        setField(R.id.EditState,delegate.getString("state",""));
        setField(R.id.EditZip,delegate.getString("zip",""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search, container, false);
        renderPrefs();
        return rootView;
    }
}
