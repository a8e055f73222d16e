/*
 * Shows the About screen. onCreate inflates the layout once and wires the contact button, which
 * opens Emailer with a "contact" purpose, and the store button. onResume reads
 * Preferences.language each time the screen comes to the foreground, fills each label from that
 * language's string array by fixed index, and sets click listeners that open web pages, the store
 * or an email chooser. Because labels are set in onResume rather than in onCreate, a language
 * changed elsewhere shows as soon as this screen resumes. The donate button is hidden when
 * SensorActivity.ispaid is true.
 */
package com.dalrotor.androsensor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * About.java
 * Viewer for the about dialog box
 */
public class About extends Activity {

  /**
   * Root layout of the screen, looked up in onCreate after setContentView.
   */
  LinearLayout aboutlayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must run before any findViewById call here and in onResume, or the lookups find no views.
    setContentView(R.layout.about);

    // findViewById takes the R class of your project and gets the values corresponding to identifiers
    aboutlayout = (LinearLayout) findViewById(R.id.aboutlayout);

    // Set the click listener for each button
    Button mailmebutton = (Button) findViewById(R.id.mailmebutton);
    // Only listeners are set in onCreate; the button labels come from the language array in
    // onResume, which always runs after onCreate.
    mailmebutton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent emailer = new Intent(getBaseContext(), Emailer.class);
        // Emailer branches on this extra: "contact" locks the recipient and subject and lets the
        // user write only the body.
        emailer.putExtra("purpose", "contact");
        startActivity(emailer);
      }
    });

    Button moreappsbutton = (Button) findViewById(R.id.moreappsbutton);
    moreappsbutton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent viewmarket = new Intent(Intent.ACTION_VIEW);
        // The market scheme opens a store search by publisher; it needs an installed app that
        // handles market URIs, otherwise the tap does nothing.
        viewmarket.setData(Uri.parse("market://search?q=pub:\"Example Publisher\""));
        try { startActivity(viewmarket); } catch (ActivityNotFoundException e) {}
      }
    });
  }

  /**
   * Runs after onCreate and on every return to this screen, so all texts are rebuilt from the
   * current language setting and these listeners are replaced each time.
   */
  @Override
  protected void onResume() {
    super.onResume();

    String[] lang;

    // Pick the strings of the chosen language
    switch (Preferences.language) {
      // Codes 1 to 19 each pick one language array; any other value, such as 0 or 20, falls to the
      // English default. For example, a code of 8 loads the German array. Each array must hold at
      // least 150 entries, because indices up to 149 are read below.
      case 1:
        lang = getResources().getStringArray(R.array.english);
        break;
      case 2:
        lang = getResources().getStringArray(R.array.greek);
        break;
      case 3:
        lang = getResources().getStringArray(R.array.italian);
        break;
      case 4:
        lang = getResources().getStringArray(R.array.russian);
        break;
      case 5:
        lang = getResources().getStringArray(R.array.spanish);
        break;
      case 6:
        lang = getResources().getStringArray(R.array.french);
        break;
      case 7:
        lang = getResources().getStringArray(R.array.hungarian);
        break;
      case 8:
        lang = getResources().getStringArray(R.array.german);
        break;
      case 9:
        lang = getResources().getStringArray(R.array.portuguese);
        break;
      case 10:
        lang = getResources().getStringArray(R.array.romanian);
        break;
      case 11:
        lang = getResources().getStringArray(R.array.chinese);
        break;
      case 12:
        lang = getResources().getStringArray(R.array.nederlands);
        break;
      case 13:
        lang = getResources().getStringArray(R.array.swedish);
        break;
      case 14:
        lang = getResources().getStringArray(R.array.turkish);
        break;
      case 15:
        lang = getResources().getStringArray(R.array.korean);
        break;
      case 16:
        lang = getResources().getStringArray(R.array.czech);
        break;
      case 17:
        lang = getResources().getStringArray(R.array.polish);
        break;
      case 18:
        lang = getResources().getStringArray(R.array.vietnamese);
        break;
      case 19:
        lang = getResources().getStringArray(R.array.ukrainian);
        break;
      default:
        lang = getResources().getStringArray(R.array.english);
        break;
    }

    // Set the app title bar
    TextView headtext = (TextView) findViewById(R.id.headtext);
    // The title is entry 37, then a space and a lowercase v, then the version string resource;
    // setTextSize with a bare number is in scaled pixels.
    headtext.setText(lang[37] + " v" + getResources().getString(R.string.version));
    headtext.setTextSize(20);

    // Set the about text
    TextView abouttext = (TextView) findViewById(R.id.abouttext);
    abouttext.setText(lang[38]);

    // Set the mail me text
    TextView mailmetext = (TextView) findViewById(R.id.mailmetext);
    mailmetext.setText(lang[39]);

    // Set the thank you text
    TextView thankyoutext = (TextView) findViewById(R.id.thankyoutext);
    thankyoutext.setText(lang[40]);
    thankyoutext.setTextSize(20);

    // Set the mail me button text
    Button mailmebutton = (Button) findViewById(R.id.mailmebutton);
    // The mail button label comes from entry 112, not from the 37 to 41 block used for the other
    // texts.
    mailmebutton.setText(lang[112]);

    // Set the other apps text
    TextView moreappstext = (TextView) findViewById(R.id.moreappstext);
    moreappstext.setText(lang[41]);

    // Set the translations contributors
    TextView specialThanks = (TextView) findViewById(R.id.specialtext);
    // Read from a single string resource rather than from the language array, so this text is the
    // same in every language.
    specialThanks.setText(getString(R.string.specialthanks));

    // Set the links to the specialThanks people
    TextView andreysBlog = (TextView) findViewById(R.id.andreysblog);
    // Each link view opens its fixed web address with ACTION_VIEW, and the system picks the app
    // that handles it.
    andreysBlog.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse("http://translator1.example"));
        startActivity(browser);
      }
    });
    TextView jeansblog = (TextView) findViewById(R.id.jeansblog);
    jeansblog.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse("http://translator2.example"));
        startActivity(browser);
      }
    });
    TextView jorgesblog = (TextView) findViewById(R.id.jorgesblog);
    jorgesblog.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse("http://translator3.example"));
        startActivity(browser);
      }
    });

    TextView mypage = (TextView) findViewById(R.id.mypage);
    mypage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse("http://www.maker.example/androsensor.html"));
        startActivity(browser);
      }
    });

    Button handsterbutton = (Button) findViewById(R.id.handsterbutton);
    // Entry 149 is the highest index read from the language array on this screen.
    handsterbutton.setText(lang[149]);
    handsterbutton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent viewmarket = new Intent(Intent.ACTION_VIEW);
        viewmarket.setData(Uri.parse("market://details?id=com.example.androsensordonate"));
        try { startActivity(viewmarket); } catch (ActivityNotFoundException e) {} // no app store
      }
    });

    // Set the links to the debuggers people
    TextView andreabrunetti = (TextView) findViewById(R.id.andreabrunetti);
    andreabrunetti.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // ACTION_SEND with the message/rfc822 type targets email apps; the recipient goes in
        // EXTRA_EMAIL as a one-element array, and createChooser shows the app picker on every tap
        // instead of using a default app.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"tester1@mail.example"});
        startActivity(Intent.createChooser(email, "Email via..."));
      }
    });

    TextView donghaiphuongnguyen = (TextView) findViewById(R.id.donghaiphuongnguyen);
    donghaiphuongnguyen.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"tester2@mail.example"});
        startActivity(Intent.createChooser(email, "Email via..."));
      }
    });

    TextView davidredfouasite = (TextView) findViewById(R.id.davidredfouasite);
    davidredfouasite.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse("http://translator4.example"));
        startActivity(browser);
      }
    });

    // In the paid app do not display the option to donate
    try {
      if (SensorActivity.ispaid) {
        // INVISIBLE hides the button but keeps its space in the layout, so the views around it do
        // not move.
        handsterbutton.setVisibility(View.INVISIBLE);
      }
    } catch (NullPointerException e) {
    }
  }
}
