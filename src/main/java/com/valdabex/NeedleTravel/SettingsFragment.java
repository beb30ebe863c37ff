/*
 * Mirrors stored preferences into a settings screen of seven product checkboxes and a radius
 * spinner, and writes them back. onCreateView inflates the layout and calls renderPrefs to load
 * values from the MainActivity delegate. saveSettings reads the widgets back through getProducts
 * and getRadius and stores them under the same keys. Every method looks its views up in rootView,
 * so rootView and delegate must both be set before any of them is called.
 */
package com.valdabex.NeedleTravel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SettingsFragment extends Fragment{
    public View rootView;
    MainActivity delegate;

    /**
     * Each checkbox is stored under its product name, the same keys renderPrefs reads, and the
     * radius is stored under "radius".
     */
    public void saveSettings(){
        Iterator<Map.Entry<String, Boolean>> entries = getProducts().entrySet().iterator();
        while(entries.hasNext()) {
            Map.Entry<String, Boolean> entry = entries.next();
            String key = entry.getKey();
            Boolean checked = entry.getValue();
            delegate.putBoolean(key, checked);
        }

        delegate.putInteger("radius", getRadius());
    }

    private Boolean getChecked(int id){
        return ((CheckBox)rootView.findViewById(id)).isChecked();
    }
    private void setChecked(int id, Boolean checked){
        ((CheckBox)rootView.findViewById(id)).setChecked(checked);
    }

    /**
     * Products that were never saved default to checked, and the radius defaults to 100.
     */
    public void renderPrefs(){
        setChecked(R.id.yarnCheck, this.delegate.getBoolean("Yarn", true));
        setChecked(R.id.quiltingCheck, this.delegate.getBoolean("Quilting", true));
        setChecked(R.id.needlepointCheck, this.delegate.getBoolean("Needlepoint", true));
        setChecked(R.id.spinningCheck, this.delegate.getBoolean("Spinning", true));
        setChecked(R.id.weavingCheck, this.delegate.getBoolean("Weaving", true));
        setChecked(R.id.crossStitchCheck, this.delegate.getBoolean("Cross-Stitch", true));
        setChecked(R.id.embroideryCheck, this.delegate.getBoolean("Embroidery", true));
        setRadius(this.delegate.getInteger("radius", 100));
    }

    /**
     * A fresh map is built on every call from the current checkbox states, so it includes edits
     * that have not been saved.
     */
    public HashMap<String, Boolean> getProducts(){
        HashMap<String, Boolean> products = new HashMap<String, Boolean>();
        products.put("Yarn", getChecked(R.id.yarnCheck));
        products.put("Quilting", getChecked(R.id.quiltingCheck));
        products.put("Needlepoint", getChecked(R.id.needlepointCheck));
        products.put("Spinning", getChecked(R.id.spinningCheck));
        products.put("Weaving", getChecked(R.id.weavingCheck));
        products.put("Cross-Stitch", getChecked(R.id.crossStitchCheck));
        products.put("Embroidery", getChecked(R.id.embroideryCheck));
        return products;
    }

    public int getRadius(){
        String txt = ((Spinner)rootView.findViewById(R.id.radius)).getSelectedItem().toString();

        // Matching includes the trailing space, so text containing "100 " does not match "10 "
        // because the character after "10" is "0". Any item with neither "10 " nor "25 " gives
        // 100.
        return txt.contains("10 ") ? 10 : txt.contains("25 ") ? 25 : 100;
    }

    public void setRadius(int radius){
        Spinner spinner = ((Spinner) rootView.findViewById(R.id.radius));

        // The loop does not stop at a match, so the last item containing the number plus a space
        // is selected; if no item contains it, the selection is left unchanged.
        for(int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().contains(radius + " ")){
                spinner.setSelection(i);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings, container, false);

        renderPrefs();

        return rootView;
    }
}
