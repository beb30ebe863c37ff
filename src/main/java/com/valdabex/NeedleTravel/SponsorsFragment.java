/*
 * Fetches a web page on a background thread, scrapes vendor links from its sidebar into a small
 * styled HTML list, and shows that list in a WebView. loadBody starts the fetch and passes the
 * result to render, which keeps it in body and loads it on the UI thread. loadHome later shows the
 * same body again. onCreateView must have run first, so that web and rootView exist when render or
 * loadHome use them.
 */
package com.valdabex.NeedleTravel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class SponsorsFragment extends Fragment {
    public View rootView;
    public String body;
    public MainActivity delegate;
    WebView web;
    public void loadBody(){
        try {
            delegate.getResources().openRawResource(
                    R.raw.sponsors).close();
        } catch (java.io.IOException e) { e.printStackTrace(); }
        final MainActivity del = delegate;
        final SponsorsFragment fragment = this;

        Log.v("load", "load body");

        (new Thread(new Runnable(){

            @Override
            public void run() {
                String payload = new NTAPIClient(del).GET("http://craftmap.example/");
                // A failed fetch returns without rendering, which leaves the WebView as it was.
                if (payload == null) {
                    return;
                }
                String html = "";

                Boolean start = false;
                String style = "<style>a { display: block; width: 100%; border-bottom: 1px solid #333;  padding: 7px 0; color: #333; text-decoration: none; text-align: center; }</style>";
                html += style;


                // Scrape the vendor links out of the site's right-hand sidebar
                for (String line : payload.split("\n")){
                    // start turns on at the line that marks the sidebar and off at the next line
                    // containing "</td>"; the marker line itself is never parsed as a link.
                    if (!start && line.contains("id=\"right_side\"")){
                        start = true;
                    } else  if (start && line.contains("</td>")){
                        start = false;
                    } else if (start && line.contains("\'") && line.split("\'").length > 1 && line.split(">").length > 1){

                        // For a line like <a href='42'>Shop</a>, vendor_id is the text between the
                        // first pair of single quotes ("42"), and title is the text after the
                        // first ">" up to the next "<" ("Shop").
                        String vendor_id = line.split("\'")[1];
                        String title = line.split(">")[1].split("<")[0];
                        html += "<a href=\"/vendor_ad.htm?id="+TextUtils.htmlEncode(vendor_id)+"\">"+title+"</a>\n";
                    }

                }
                fragment.render(html);
            }
        })).start();
    }
    public void loadHome(){
        rootView.findViewById(R.id.ButtonGotoList).setVisibility(View.GONE);
        web.loadDataWithBaseURL("http://www.craftmap.example", body, "text/html", "utf8", "http://www.craftmap.example/404");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sponsors, container, false);
        web = (WebView)rootView.findViewById(R.id.webView);
        web.getSettings().setJavaScriptEnabled(true);
        ClientMiddleware client = new ClientMiddleware();
        client.delegate = this;
        web.setWebViewClient(client);

        return rootView;
    }


    public void render(final String body){
        this.body = body;

        // render is called from the background thread, so the WebView is touched only inside
        // runOnUiThread.
        delegate.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web.loadDataWithBaseURL("http://www.craftmap.example", body, "text/html", "utf8", "http://www.craftmap.example/404");
            }
        });
    }
}
