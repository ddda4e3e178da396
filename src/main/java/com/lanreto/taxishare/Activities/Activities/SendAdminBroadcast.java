/*
 * Checks a trimmed title and message, posts them with the stored user's Id to
 * SendBroadcastMessage, and closes the screen only when the server answers "Success". This screen
 * doesn't check the user's role; any stored user's Id is sent. Otherwise the screen stays open
 * with its text, so the user can retry.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lets the admin account send a broadcast message (a title and a text) to every user.
 */
public class SendAdminBroadcast extends AppCompatActivity {

    MaterialEditText metTitle, metMessage;
    Button bSend;
    Local local;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_admin_broadcast);
        setTitle("Send broadcast");
        local = new Local(getApplicationContext());

        metTitle = (MaterialEditText) findViewById(R.id.act_sab_met_title);
        metMessage = (MaterialEditText) findViewById(R.id.act_sab_met_message);
        bSend = (Button) findViewById(R.id.act_sab_b_send);
        bSend.setOnClickListener(bSend_clk);
    }

    View.OnClickListener bSend_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimming makes a field of only spaces count as empty, and the trimmed text is what
            // gets sent.
            String title = metTitle.getText().toString().trim();
            String message = metMessage.getText().toString().trim();
            // Both fields are checked before returning, so each empty one shows its error at once.
            int error = 0;
            if (title.length() == 0) {
                error++;
                metTitle.setError("Enter a title");
            }
            if (message.length() == 0) {
                error++;
                metMessage.setError("Enter a message");
            }
            if (error != 0) return;

            // The dialog is final so the callback can dismiss it, and it is not cancellable, so a
            // second send can't start while one is pending.
            final ProgressDialog pd = new ProgressDialog(SendAdminBroadcast.this);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setMessage("Sending broadcast");
            pd.show();

            Map<String, String> map = new HashMap<>();
            // A stored user is needed here, because getUser().Id is read without a check.
            map.put("UserId", local.getUser().Id);
            map.put("msg_title", title);
            map.put("msg_message", message);
            ApiManager.createFromBaseUrl("SendBroadcastMessage", map, "POST", new Callback() {
                @Override
                public void done(String reply) {
                    pd.dismiss();
                    // A null reply from a failed request, or a reply that isn't JSON, ends in the
                    // catch with the same failure message.
                    try {
                        JSONObject jsonObject = new JSONObject(reply);
                        if (jsonObject.getString("Result").equals("Success")) {
                            Toast.makeText(getApplicationContext(), "Broadcast sent", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Failed to send broadcast.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Failed to send broadcast.", Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute();
        }
    };
}
