/*
 * Configures one widget before it is used. The launching intent supplies the widget id, and the
 * preference screen offers a refresh period, a post-info toggle and a single account; the choices
 * are held in fields until OK. OK writes them under keys suffixed with the widget id, returns
 * RESULT_OK with that id, and broadcasts a widget update so that WidgetProvider schedules the
 * widget's alarm. Cancel returns RESULT_CANCELED.
 */
package org.melberia.android.tview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

import org.melberia.android.tumblr.Account;
import org.melberia.android.tumblr.TumblrApi;

public class WidgetSettingActivity extends PreferenceActivity
{
  private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
  /**
   * Index into periodLabels and into the OK handler's switch; 4 is the 5-minute label, which is
   * 300 seconds.
   */
  private int periodIndex = 4; // 5min
  private boolean showPostInfo;
  /**
   * Starts as the current account when there is one; OK reads its access token.
   */
  private Account selectedAccount;
  private CharSequence[] periodLabels;
  
  private void loadAccounts()
  {
    final Account current = TumblrApi.getCurrentAccount(this);
    if (current != null) {
      selectedAccount = current;
    }
    
    // removeAll before adding keeps checkbox positions equal to indexes in accounts, which the
    // click handler relies on.
    final PreferenceCategory category = (PreferenceCategory)findPreference("widget_loading");
    category.removeAll();
    final ArrayList<Account> accounts = TumblrApi.getAccounts(this);
    for (Account account: accounts) {
      final CheckBoxPreference pref = new CheckBoxPreference(this);
      pref.setTitle(account.name);
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference accountPref)
        {
          Account newAccount = null;
          // Makes the checkboxes act as radio buttons: the clicked one is found by position,
          // checked, and its account chosen, while all the others are unchecked.
          for (int i = 0; i < category.getPreferenceCount(); i++) {
            CheckBoxPreference checkbox = (CheckBoxPreference)category.getPreference(i);
            if (checkbox == accountPref) { 
              newAccount = accounts.get(i);
              checkbox.setChecked(true);
            } else {
              checkbox.setChecked(false);
            }
          }
          if (newAccount != null) selectedAccount = newAccount;
          return false;
        }
      });
      // With no current account nothing is pre-checked, and selectedAccount stays null until the
      // user picks one.
      if (current != null) {
        pref.setChecked(current.name.equals(account.name));
      }
      category.addPreference(pref);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);    
    setContentView(R.layout.widget_setting);
    addPreferencesFromResource(R.xml.widget_setting);
    
    // Get the AppWidget ID from the Intent that started this activity.
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null) {
      appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
          AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    
    // If they gave us an intent without the widget id, just bail.
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
    }
    
    // If no accounts, cannot use widget.
    if (TumblrApi.getAccounts(this).size() == 0) {
      Toast.makeText(this, R.string.no_account, Toast.LENGTH_SHORT).show();
      finish();
    }

    // Init periodLabels list
    periodLabels = new String[9];
    periodLabels[0] = getString(R.string.sec_30);
    periodLabels[1] = getString(R.string.min_1);
    periodLabels[2] = getString(R.string.min_2);
    periodLabels[3] = getString(R.string.min_3);
    periodLabels[4] = getString(R.string.min_5);
    periodLabels[5] = getString(R.string.min_10);
    periodLabels[6] = getString(R.string.min_15);
    periodLabels[7] = getString(R.string.min_30);
    periodLabels[8] = getString(R.string.hour_1);
    
    // Init period
    final PreferenceScreen periodPref = (PreferenceScreen)findPreference("widget_period");
    // Shows the default 5-minute label until a choice is made in the dialog.
    periodPref.setSummary(periodLabels[periodIndex]);
    periodPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference)
      {
        // Dialog id 1 is the period list built in onCreateDialog.
        showDialog(1); // show period settings
        return false;
      }
    });
    // Init post info
    showPostInfo = true;
    final CheckBoxPreference infoPref = (CheckBoxPreference)findPreference("ShowPostInfo");
    infoPref.setChecked(true);
    infoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {
        boolean show = ((Boolean)newValue).booleanValue();
        showPostInfo = show;
        ((CheckBoxPreference)preference).setChecked(show);
        // Returning false keeps the framework from storing the value under the preference key. The
        // checkbox is updated by hand, and the value lives only in showPostInfo until OK saves it
        // for this widget.
        return false;
      }
    });
    // Init accounts list
    loadAccounts();
    
    final WidgetSettingActivity activity = this;
    Button btnOK = (Button)findViewById(R.id.btnOK);
    btnOK.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        int period = 300;
        // Maps the chosen label to seconds, so index 0 gives 30 and index 8 gives 3600; an index
        // outside 0 to 8 keeps 300.
        switch (periodIndex)
        {
        case 0:
          period = 30;
          break;
        case 1:
          period = 60;
          break;
        case 2:
          period = 120;
          break;
        case 3:
          period = 180;
          break;
        case 4:
          period = 300;
          break;
        case 5:
          period = 600;
          break;
        case 6:
          period = 900;
          break;
        case 7:
          period = 1800;
          break;
        case 8:
          period = 3600;
          break;
        }
        
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // These are the keys that WidgetProvider reads. WidgetIsReady must be stored before the
        // broadcast, since the provider ignores widgets without it.
        editor.putBoolean("WidgetIsReady_" + appWidgetId, true);
        editor.putInt("WidgetPeriod_" + appWidgetId, period);
        editor.putBoolean("WidgetShowPostInfo_" + appWidgetId, showPostInfo);
        editor.putString("WidgetAccountAccessTokenKey_" + appWidgetId, selectedAccount.accessToken.getToken());
        editor.putString("WidgetAccountAccessTokenSecret_" + appWidgetId, selectedAccount.accessToken.getTokenSecret());
        editor.commit();
        
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Returning the widget id with RESULT_OK tells the host that setup succeeded and the
        // widget is kept.
        setResult(RESULT_OK, result);
        finish();
        
        // call update
        Intent updateIntent = new Intent(activity, WidgetProvider.class);
        // The explicit component sends the standard update action only to WidgetProvider, whose
        // AppWidgetProvider dispatch calls onUpdate and so schedules the alarm.
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        sendBroadcast(updateIntent);
      }
    });
    
    Button btnCancel = (Button)findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // RESULT_CANCELED tells the host to drop the widget being added.
        setResult(RESULT_CANCELED, result);
        finish();
      }
    });
  }

  @Override
  protected Dialog onCreateDialog(final int id, Bundle args)
  {
    Dialog dialog = null;
    if (id == 1) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(true);
      // A multi-choice list used as a single choice: only the current index starts checked, and
      // any tap selects that entry and closes the dialog.
      boolean[] checked = new boolean[periodLabels.length];
      checked[periodIndex] = true;
      builder.setMultiChoiceItems(periodLabels, checked, new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked)
        {
          periodIndex = which;
          PreferenceScreen pref = (PreferenceScreen)findPreference("widget_period");
          pref.setSummary(periodLabels[periodIndex]);
          dismissDialog(1);
        }
      });
      dialog = builder.create();
    }
    
    if (dialog != null) {
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface d)
        {
          // Removing the dialog on dismiss makes the next showDialog rebuild it, so the checked
          // entry follows the latest periodIndex instead of a cached dialog.
          removeDialog(id);
        }
      });
    }
    return dialog;
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }
}
