/*
 * Collects a name, email, phone, subject and message, validates them, and sends them as a feedback
 * request whose reply decides the next screen. onCreate sets the title from the "type" extra and
 * fills the form from the network country's phone code and earlier saved values. submitFeedback
 * checks the fields in order, stores the contact fields and calls AppUtils.fetchUrl with this
 * activity as the StringCallback. onResult parses the reply and, on success, opens
 * DownloadingActivity with the user's name and this class's simple name, which that activity uses
 * to show a thank-you.
 */
package com.bridaria.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.bridaria.R;
import com.bridaria.helpers.URLHelper;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.PhoneCodeHelper;
import unnamed.PreferenceStore;
import unnamed.StringCallback;

public class FeedbackActivity extends AppCompatActivity implements StringCallback {

    /**
     * Taken from the "type" extra and passed on to URLHelper.getFeedbackUrl; only "ask" and
     * "report" change the title, and it stays null when the extra is absent.
     */
    String feedbackType;
    private Toolbar toolbar;
    private EditText nameEditText, emailEditText, codeEditText, phoneEditText, subjectEditText, messageEditText;
    private TextInputLayout nameLayout, emailLayout, codeLayout, phoneLayout, subjectLayout, messageLayout;
    /**
     * Set in onCreateOptionsMenu; submitFeedback disables it while a request is pending and
     * onResult enables it again.
     */
    private MenuItem sendMenuItem;
    ProgressBar progressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.bridaria.activities.FeedbackActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        codeEditText = (EditText) findViewById(R.id.codeEditText);
        phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        subjectEditText = (EditText) findViewById(R.id.subjectEditText);
        messageEditText = (EditText) findViewById(R.id.messagetEditText);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        nameLayout = (TextInputLayout) findViewById(R.id.nameEditTextLayout);
        emailLayout = (TextInputLayout) findViewById(R.id.emailEditTextLayout);
        codeLayout = (TextInputLayout) findViewById(R.id.codeEditTextLayout);
        phoneLayout = (TextInputLayout) findViewById(R.id.phoneEditTextLayout);
        subjectLayout = (TextInputLayout) findViewById(R.id.subjectEditTextLayout);
        messageLayout = (TextInputLayout) findViewById(R.id.messagetEditTextLayout);

        Intent intent = getIntent();
        if (intent.hasExtra("type")) {
            feedbackType = intent.getStringExtra("type");
            // "ask" also swaps the email hint; any other value leaves the default title.
            if (feedbackType.equals("ask")) {
                this.setTitle(R.string.title_ask);
                emailLayout.setHint(getResources().getString(R.string.hint_email));
            } else if (feedbackType.equals("report")) {
                this.setTitle(R.string.title_report);
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The network country's code is only a default: a saved "code" below overwrites it.
        codeEditText.setText(PhoneCodeHelper.getPhoneCode(telephonyManager.getNetworkCountryIso()));


        // Values saved by an earlier submission that passed every check prefill the form; hasKey
        // keeps absent keys from clearing fields.
        if (PreferenceStore.hasKey("name")) {
            nameEditText.setText(PreferenceStore.getString("name"));
        }

        if (PreferenceStore.hasKey("email")) {
            emailEditText.setText(PreferenceStore.getString("email"));
        }

        if (PreferenceStore.hasKey("code")) {
            codeEditText.setText(PreferenceStore.getString("code"));
        }

        if (PreferenceStore.hasKey("phone")) {
            phoneEditText.setText(PreferenceStore.getString("phone"));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_menu, menu);
        sendMenuItem = menu.findItem(R.id.action_send);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_send:
                submitFeedback();
                break;
            default:
                break;
        }

        // super is called for the handled items as well, and its result is returned.
        return super.onOptionsItemSelected(item);

    }

    private void submitFeedback() {

        // The network check comes before validation, so when offline only the toast appears and no
        // field errors are set.
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(FeedbackActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        // Fields are checked in form order; the first invalid one gets an error and focus and ends
        // the method, while each field before it has had its error cleared with
        // setErrorEnabled(false). Every value is trimmed before it is checked and used.
        String name, email, code, phone, subject, message;

        // First, we verify the name
        if (TextUtils.isEmpty(nameEditText.getText().toString().trim())) {
            nameLayout.setError(getResources().getString(R.string.error_name));
            nameEditText.requestFocus();
            return;
        } else {
            name = nameEditText.getText().toString().trim();
            nameLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(emailEditText.getText().toString().trim())) {
            emailLayout.setError(getResources().getString(R.string.error_email));
            emailEditText.requestFocus();
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString().trim()).matches()) {
            emailLayout.setError(getResources().getString(R.string.error_email));
            emailEditText.requestFocus();
            return;
        } else {
            email = emailEditText.getText().toString().trim();
            emailLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(codeEditText.getText().toString().trim())) {
            codeLayout.setError(getResources().getString(R.string.error_code));
            codeEditText.requestFocus();
            return;
        } else {
            code = codeEditText.getText().toString().trim();
            codeLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(phoneEditText.getText().toString().trim())) {
            phoneLayout.setError(getResources().getString(R.string.error_phone));
            phoneEditText.requestFocus();
            return;
        } else if (phoneEditText.getText().toString().trim().length() < 6 || phoneEditText.getText().toString().trim().length() > 13) {
            phoneLayout.setError(getResources().getString(R.string.error_phone));
            phoneEditText.requestFocus();
            return;
        } else {
            phone = phoneEditText.getText().toString().trim();
            phoneLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(subjectEditText.getText().toString().trim())) {
            subjectLayout.setError(getResources().getString(R.string.error_subject));
            subjectEditText.requestFocus();
            return;
        } else {
            subject = subjectEditText.getText().toString().trim();
            subjectLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(messageEditText.getText().toString().trim())) {
            messageLayout.setError(getResources().getString(R.string.error_message));
            messageEditText.requestFocus();
            return;
        } else {
            message = messageEditText.getText().toString().trim();
            messageLayout.setErrorEnabled(false);
        }

        // Code and number are joined with one space, e.g. "44" and "123456" give "44 123456".
        String fullPhone = code + " " + phone;

        // Disabled so a second send cannot start while this request is pending; onResult enables
        // it again on every outcome.
        sendMenuItem.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // Stored once all checks pass but before the reply is known, so they prefill the form next
        // time even if sending fails; subject and message are not stored.
        PreferenceStore.putString("name", name);
        PreferenceStore.putString("email", email);
        PreferenceStore.putString("code", code);
        PreferenceStore.putString("phone", phone);
        // The reply comes back through onResult, which this activity implements as the
        // StringCallback.
        AppUtils.fetchUrl(URLHelper.getFeedbackUrl(name, email, fullPhone, feedbackType, subject, message), 10000, FeedbackActivity.this);

    }

    @Override
    public void onResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Success only when the JSON has an integer "succ" equal to 1; any other value shows
            // the failure toast, and unparsable text or a missing key throws and lands in the
            // catch with the same toast.
            if (jsonObject.getInt("succ") == 1) {
                Intent intent = new Intent(FeedbackActivity.this, DownloadingActivity.class);
                // The name is read again from the field rather than from the stored value;
                // DownloadingActivity puts it in its thank-you message.
                intent.putExtra("name", nameEditText.getText().toString().trim());
                // Selects the feedback branch in DownloadingActivity.loadNativeAd.
                intent.putExtra("class_unique_id", FeedbackActivity.class.getSimpleName());
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(FeedbackActivity.this, R.string.sending_failed, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(FeedbackActivity.this, R.string.sending_failed, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        // Runs on every outcome, including after finish() on success.
        progressBar.setVisibility(View.INVISIBLE);
        sendMenuItem.setEnabled(true);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.bridaria.activities.FeedbackActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.bridaria.activities.FeedbackActivity");
        super.onStart();
    }

}
