/*
 * Shows a web page under a back toolbar whose colors follow the app theme. onCreate loads the
 * page, installs the toolbar as the action bar with an up arrow, and then colors it. Both the up
 * arrow and the system back key leave through onBackPressed, which also reports an analytics
 * event.
 */
package taltanor.ru.lite;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import limehd.ru.lise.R;

import taltanor.ru.lite.analytics.EventReporter;
import taltanor.ru.lite.analytics.PolicyWebViewClient;
import taltanor.ru.mathlibrary.ThemeManager;

public class PrivacyPolicyActivity extends AppCompatActivity
{

  private Toolbar toolbar;
  private WebView webView;

    private void applyNightToolbar()
    {
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorNight));
        toolbar.setTitleTextColor(Color.WHITE);
        // Relies on onCreate having enabled the up arrow first, which gives the toolbar its
        // navigation icon.
        toolbar.getNavigationIcon().setColorFilter(toolbar.getContext().getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
    }



    /**
     * A dark theme gets the white toolbar and the standard theme gets the night one; any other
     * theme leaves the layout's colors.
     */
    private void applyToolbarTheme(ThemeManager.Theme theme)
    {
        if (theme == ThemeManager.Theme.dark)
            applyLightToolbar();
        else if (theme == ThemeManager.Theme.standard)
            applyNightToolbar();
    }

    private void applyLightToolbar()
    {
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.getNavigationIcon().setColorFilter(toolbar.getContext().getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_ATOP);
    }

    public void onBackPressed()
  {
    super.onBackPressed();
      EventReporter.reportChannelListOpened();
  }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_privacy_policy);
        webView = findViewById(R.id.web_policy_privacy);
        webView.setWebViewClient(new PolicyWebViewClient());
        webView.loadUrl("http://policy-host.example/about/mod");
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Runs last because the toolbar must already carry the navigation icon set up by the two
        // calls above.
        applyToolbarTheme(ThemeManager.getTheme(getApplicationContext()));
    }

    public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    default:
      return super.onOptionsItemSelected(item);
    // The home case has no body and falls out of the switch to onBackPressed, so the up arrow acts
    // like the back key and reports the same event; other items go to the superclass.
    case android.R.id.home:
    }
    onBackPressed();
    return true;
  }
}
