/*
 * Fetches broadcast messages once, when the screen is created, and shows them in a list. A GET to
 * "GetBroadcastMessages" runs behind a progress dialog. Each element of the reply's
 * "BroadcastMessage" array becomes a Broadcast, and the resulting list goes to
 * BroadcastListAdapter through changeBase. A reply without that key, or any parse error, shows a
 * toast instead.
 */
package com.lanreto.taxishare.Activities.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.adapter.BroadcastListAdapter;
import com.lanreto.taxishare.Activities.pojo.dynamic.Broadcast;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastListActivity extends AppCompatActivity {

    ListView lvMain;
    BroadcastListAdapter adapter;

    /**
     * Null until a successful reply replaces it with a freshly built list.
     */
    List<Broadcast> LIST;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_broadcast_list);

        setTitle("Broadcast List");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Built while LIST is still null; the entries reach the adapter through changeBase once
        // the reply arrives.
        adapter = new BroadcastListAdapter(this, LIST);

        lvMain = (ListView) findViewById(R.id.act_bl_lv_main);
        lvMain.setAdapter(adapter);

        fetchBroadcastData();
    }

    private void fetchBroadcastData() {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Getting Broadcast list");
        pd.setMessage("Please Wait...");

        pd.show();

        ApiManager.createFromBaseUrl("GetBroadcastMessages",
                new HashMap<String, String>(),
                "GET",
                new Callback() {
                    @Override
                    public void done(String reply) {
                        // Dismissed before parsing, so every outcome closes the dialog.
                        pd.dismiss();

                        try {
                            // A null or non-JSON reply throws here and ends in the catch toast.
                            JSONObject object = new JSONObject(reply);

                            if (object.has("BroadcastMessage")) {
                                JSONArray list = object.getJSONArray("BroadcastMessage");

                                // A new list on each reply, so entries never accumulate across
                                // fetches.
                                LIST = new ArrayList<>();

                                for (int i = 0; i < list.length(); i++) {

                                    LIST.add(new Broadcast(list.getJSONObject(i)));
                                }

                                adapter.changeBase(LIST);
                            } else {
                                Toast.makeText(getApplicationContext(), "Something Went Wrong!", Toast.LENGTH_SHORT).show();

                            }

                        } catch (Exception e) {
                            // The toast shows the exception's own message.
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
        }
        return ret;
    }
}
