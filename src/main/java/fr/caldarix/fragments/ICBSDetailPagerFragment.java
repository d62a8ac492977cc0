/*
 * Renders one element as a pager page. It reads a serialized "element" from the arguments, writes
 * its formatted publication date and loads its HTML text into a WebView wrapped in a fixed
 * stylesheet. If the argument is absent, the inflated views are left unfilled.
 */
package fr.caldarix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.models.ICBSElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ICBSDetailPagerFragment extends Fragment {

    private ICBSElement element;

    public ICBSDetailPagerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bs_detail_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The creator must supply an arguments bundle holding the element under the key "element";
        // getArguments returning null would throw here.
        element = (ICBSElement) getArguments().getSerializable("element");

        if(element != null) {
            initViews();
        }
    }

    public void initViews() {
        TextView dateTextView = (TextView) getView().findViewById(R.id.dateTextView);
        // Expects year-month-day followed by 24-hour time with seconds; a parse failure is
        // swallowed and leaves date null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(element.getDatePublication());
        } catch (ParseException e) {

        }
        // Produces the full weekday, the day, the month name and the year, then the R.string.a
        // text quoted as a literal, then hours and minutes joined by 'h'. Names follow the default
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy '" + getString(R.string.a) + "' HH'h'mm");
        // An unparsed date gives empty text rather than a placeholder; otherwise the text is
        // indented by four spaces.
        dateTextView.setText(date != null ? "    " + dateFormat.format(date) : "");

        WebView contentWebView = (WebView) getView().findViewById(R.id.contentWebView);

        // The element's text is inserted as-is into the body. The stylesheet limits images to the
        // view width and sets 13px body text and 15px bold h2 headings.
        String contentString = "<html><head><style type=\"text/css\">body {color: #000000; padding:0px;font-family:Helvetica;font-size:13px;} img{max-width:100%;height:auto !important;width:auto !important;}h2 {font-size: 15px;font-weight: bold;margin: 0;padding: 15px 0 0;}</style><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/></head><body>" + element.getTexte();
        contentString += "</body></html>";

        // The WebView cannot take focus, and zoom, horizontal scrollbar and JavaScript are
        // switched off.
        contentWebView.setFocusable(false);
        contentWebView.setHorizontalScrollBarEnabled(false);
        contentWebView.getSettings().setSupportZoom(false);
        contentWebView.getSettings().setBuiltInZoomControls(false);
        contentWebView.getSettings().setJavaScriptEnabled(false);
        contentWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // With no base URL, relative resource paths in the text have no site to resolve against.
        contentWebView.loadDataWithBaseURL(null, contentString, "text/html", "UTF-8", null);
    }

}
