/*
 * Settings screen that shows the app version and opens help, the tracking interval, registration
 * and server screens. Help opens a link directly. The other three rows first ask for an admin
 * password in showDialog, passing a mode that selects what opens once the password matches. The
 * tracking interval is edited in a second dialog and stored as the "tracking" long in the app
 * preferences.
 */
package ccm.sys.guard.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;
import ccm.sys.guard.activity.RegisterActivity;
import ccm.sys.guard.activity.SeverActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

public class SettingFragment extends BaseFragment {

    private TextView txtVersion;
    private LinearLayout btnTracking;
    private LinearLayout btnUserPass;
    private LinearLayout btnSever;
    private LinearLayout btnHelp;
    /**
     * The three mode values only need to differ; showDialog compares against them to choose what
     * to open.
     */
    private int MODE_TRACKING = 1;
    private int MODE_REGISTER = 2;
    private int MODE_SEVER = 3;


    /**
     * Set each time the tracking dialog opens, and read by that dialog's OK callback.
     */
    private EditText edtTime;

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        // bindView must run before setupView, which uses the fields it fills.
        bindView(v);
        setupView();
        return v;
    }

    private void bindView(View v) {
        txtVersion = (TextView) v.findViewById(R.id.txtVersion);
        btnTracking = (LinearLayout) v.findViewById(R.id.btnTracking);
        btnUserPass = (LinearLayout) v.findViewById(R.id.btnUserPass);
        btnSever = (LinearLayout) v.findViewById(R.id.btnSever);
        btnHelp = (LinearLayout) v.findViewById(R.id.btnHelp);
    }

    private void setupView() {
        txtVersion.setText("Version " + MyApplication.getVersion(getActivity()));
        btnTracking.setOnClickListener(onClickListener);
        btnUserPass.setOnClickListener(onClickListener);
        btnSever.setOnClickListener(onClickListener);
        btnHelp.setOnClickListener(onClickListener);
    }

    /**
     * Created together with the instance, so it already exists when setupView attaches it to all
     * four rows.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btnTracking) {
                showDialog(MODE_TRACKING);
            } else if (view.getId() == R.id.btnUserPass) {
                showDialog(MODE_REGISTER);
            } else if (view.getId() == R.id.btnSever) {
                showDialog(MODE_SEVER);
            } else if (view.getId() == R.id.btnHelp) {
                // Opens HELP_URL in whatever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(MyApplication.HELP_URL));
                startActivity(i);
            }

        }
    };

    /**
     * Because of alwaysCallInputCallback, onInput runs on every edit. The chosen setting opens as
     * soon as the text matches any of the three password strings exactly, with no button press. The
     * password is typed hidden. The positive button only cancels.
     */
    public void showDialog(final int mode) {
        // A prefill id of 0 leaves the field empty. With allowEmptyInput false, the dialog may
        // disable its positive button on empty text, so the mismatch branch enables it again to
        // keep the cancel button usable.
        new MaterialDialog.Builder(getActivity())
                .typeface(MyApplication.font(getActivity()), MyApplication.font(getActivity()))
                .title(R.string.txt_admin)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .alwaysCallInputCallback()
                .theme(Theme.LIGHT)
                .positiveText(R.string.app_cancel)
                .input(R.string.txt_input, 0, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Only one of the admin passwords opens the chosen setting
                        if (input.toString().equals(getString(R.string.txt_password_admin_1)) || input.toString().equals(getString(R.string.txt_password_admin_2)) || input.toString().equals(getString(R.string.txt_password_admin_3))) {
                            if (mode == MODE_TRACKING) {
                                // The interval dialog is built and shown before the password
                                // dialog is dismissed, and it has its own OK and Cancel buttons.
                                MaterialDialog mDialog = new MaterialDialog.Builder(getActivity())
                                        .typeface(MyApplication.font(getActivity()), MyApplication.font(getActivity()))
                                        .customView(R.layout.dialog_customview_tacking, true)
                                        .title(R.string.app_alert)
                                        .theme(Theme.LIGHT)
                                        .positiveText(R.string.app_ok)
                                        .negativeText(R.string.app_cancel)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // While status is TAG_ANALOG_IN the tracking interval cannot
                                                // be changed.
                                                if (MyApplication.prefs(getActivity()).getString("status", "").equals(Constant.TAG_ANALOG_IN) && !MyApplication.prefs(getActivity()).getString("status", "").equals("")) {
                                                    ToastMeaasge(getString(R.string.app_check_out));
                                                } else if (!edtTime.getText().toString().trim().equals("")) {
                                                    // The text is stored as a long, so "15" becomes 15;
                                                    // the trim check only turns away blank input.
                                                    MyApplication.prefs(getActivity()).edit().putLong("tracking", Long.parseLong(edtTime.getText().toString())).apply();
                                                } else {
                                                    ToastMeaasge(getString(R.string.txt_input_detail));
                                                }
                                            }
                                        })
                                        .show();
                                // Looked up after show(), so the field points at this dialog's
                                // EditText before the user can press OK.
                                edtTime = (EditText) mDialog.getCustomView().findViewById(R.id.edtTime);
                                // Prefills the stored value, or 1 when none is stored, and puts
                                // the cursor after it.
                                edtTime.setText("" + MyApplication.prefs(getActivity()).getLong("tracking", 1));
                                edtTime.setSelection(edtTime.length());
                            } else if (mode == MODE_REGISTER) {
                                Intent i = new Intent(getActivity(), RegisterActivity.class);
                                startActivity(i);
                            } else if (mode == MODE_SEVER) {
                                Intent i = new Intent(getActivity(), SeverActivity.class);
                                startActivity(i);
                            }
                            // Closing the password dialog right after the matching branch runs
                            // stops further typing from opening a second screen.
                            dialog.dismiss();
                        } else {
                            // Each edit that doesn't match sets the content to txt_password.
                            dialog.setContent(R.string.txt_password);
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        }
                    }
                })
                .show();
    }

}
