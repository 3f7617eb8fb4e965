/*
 * Edits the server address kept in preferences under the url key. The field is prefilled with the
 * stored address, or MyApplication.GATE_URL when none is saved. Saving is refused while the stored
 * status is the in code, and also when the field is blank. Otherwise the text is stored and the
 * screen closes.
 */
package ccm.sys.guard.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;

public class SeverActivity extends BaseActivity {

    private TextView txtTitle;
    private EditText edtSever;
    private Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("เซิฟเวอร์");
        setContentView(R.layout.activity_sever);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bindView();
        setupView();
    }

    private void bindView() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        edtSever = (EditText) findViewById(R.id.edtSever);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        txtTitle.setText("Sever (ตัวอย่าง http://server01.example/)");
        // Falls back to MyApplication.GATE_URL when no address has been stored yet.
        edtSever.setText(MyApplication.prefs(getApplication()).getString(Constant.TAG_URL,MyApplication.GATE_URL));
        edtSever.setSelection(edtSever.length());
    }

    private void setupView() {
        btnRegister.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnRegister) {
                // Only the exact in code blocks the change; empty, out or leave codes let it
                // through. The second test adds nothing, since "100" never equals "".
                if (MyApplication.prefs(getApplication()).getString(Constant.TAG_STATUS, "").equals(Constant.TAG_ANALOG_IN) && !MyApplication.prefs(getApplication()).getString(Constant.TAG_STATUS, "").equals("")) {
                    ToastMeaasge(getString(R.string.app_check_out));
                } else {
                    if (edtSever.getText().toString().trim().equals("")) {
                        ToastMeaasge(getString(R.string.txt_input_detail));
                    } else {
                        // The untrimmed text is stored with no check of its form, and the screen
                        // closes at once.
                        MyApplication.prefs(getApplication()).edit().putString(Constant.TAG_URL, edtSever.getText().toString()).apply();
                        finish();
                    }
                }
            }
        }
    };


    /**
     * Toolbar home/up closes the screen without saving.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return(true);
        }
        return(super.onOptionsItemSelected(item));
    }

    public void ToastMeaasge(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

}
