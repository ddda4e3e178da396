/*
 * Feeds a ListView of ride requests and lets the driver act on one of them. Each row shows the
 * request's gender, amount and id text. Tapping the gender text shows the source and destination
 * addresses in a dialog. Tapping the amount opens a confirm-or-negotiate dialog and stores the
 * chosen request in currentRequest. Confirming posts the amount, Pid and Rid to
 * "DriverResponseConfirm"; negotiating opens a popup whose OK button posts a typed amount to
 * "DriverResponseNegotiate". The popup handlers read currentRequest, popupWindow and
 * et_enter_amount, so they work only after showPassengerConfirmationOption and popup_enterAmount
 * have set those fields.
 */
package com.lanreto.taxishare.Activities.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Activities.DriverRideActivity;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.Request;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RideRequestAdapter extends BaseAdapter {

    private static final String TAG = "RideRequestAdapter";
    Context context;
    ArrayList<Request> objects;
    LayoutInflater inflater;
    /**
     * The request picked by the latest tap on an amount. The confirm and negotiate handlers both
     * read it, and each new tap overwrites it.
     */
    Request currentRequest;
    ListView lvRequest;
    /**
     * popupWindow and et_enter_amount are replaced by every call to popup_enterAmount and stay
     * null until the first call.
     */
    PopupWindow popupWindow;
    EditText et_enter_amount;
    Local local;

    /**
     * The list is kept by reference, so later changes to it show after notifyDataSetChanged.
     * lvRequest is used only as the anchor when the amount popup is shown.
     */
    public RideRequestAdapter(Context context, ArrayList<Request> products, ListView lvRequest) {
        this.context = context;
        this.objects = products;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lvRequest = lvRequest;
        this.local = new Local(context);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is the row position, so it does not follow an item when the list is reordered.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row gets its listeners set again below, so its taps act on this position's
        // request and not on the request it showed before.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_request, parent, false);
        }

        // Declared final so the gender click listener can capture this row's request.
        final Request request = getProduct(position);

        TextView tvGender=(TextView)view.findViewById(R.id.item_request_tv_gender);
        TextView tvRate=(TextView)view.findViewById(R.id.item_request_tv_rate);
        TextView tvGovId=(TextView)view.findViewById(R.id.item_request_tv_user_info);
        tvGender.setText(request.Gender);
        tvRate.setText(request.Amount);
        tvGovId.setText(request.GovId);
        tvGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Builds the text "Source:\nA\n\nDestination:\nB", with a blank line between the
                // two addresses.
                builder.setMessage("Source:\n" + request.Start_Address + "\n" + "\nDestination:\n" + request.End_Address).show();


            }
        });
        tvRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the position is passed on; the request is fetched from the list again when
                // the tap happens.
                showPassengerConfirmationOption(position);
            }
        });

        return view;
    }

    private void showPassengerConfirmationOption(int position) {
        // Stored in a field because the dialog buttons and the popup OK handler run later and need
        // this request.
        currentRequest = getProduct(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("#"+currentRequest.Pid)
                .setMessage("Confirm passenger with "+ currentRequest.Amount +" or Negotiate?")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmPassengerRate();
                    }
                }).setNeutralButton("Negotiate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                popup_enterAmount();
            }
        }).show();

    }

    private void confirmPassengerRate() {
        // Non-cancelable, so the user cannot dismiss it while the POST is running. The callback
        // dismisses it first, whatever the outcome.
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("Please wait...");
        pd.setTitle("Processing");
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();
        Map<String, String> map = new HashMap<>();
        map.put("Amount", currentRequest.Amount);
        map.put("Pid", currentRequest.Pid);
        map.put("Rid", currentRequest.Rid);

        ApiManager.createFromBaseUrl("DriverResponseConfirm", map, "POST", new Callback() {
            @Override
            public void done(String result) {
                pd.dismiss();

                try {
                    // The response must be JSON with a "Result" key. Non-JSON text or a missing
                    // key throws and lands in the generic error toast below.
                    JSONObject object=new JSONObject(result);
                    String res=object.getString("Result");
                    switch (res){
                        case "Success":
                            Toast.makeText(context, "Passenger added to the ride successfully!", Toast.LENGTH_SHORT).show();
                            // Only a "Success" result sends the DriverRequest broadcast to
                            // receivers registered for that action.
                            Intent intent = new Intent("DriverRequest");
                            context.sendBroadcast(intent);
                            break;
                        // "LimitError" is the only failure with its own message; any other value
                        // falls to default.
                        case "LimitError":
                            Toast.makeText(context, "Cannot add passenger. Vehicle capacity reached!", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context, "Something went wrong! try again later!", Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Something went wrong! try again later!",Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * OK handler of the negotiate popup. It reads et_enter_amount, which popup_enterAmount sets
     * before it attaches this listener.
     */
    View.OnClickListener btn_ok_clk=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ProgressDialog pd = new ProgressDialog(context);
            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            // Trimmed, so an entry of "  " becomes "". That shows the toast and leaves the popup
            // open without sending anything.
            final String amount = et_enter_amount.getText().toString().trim();
            Log.e("ASA","Amount is "+amount);
            if (amount.equals("")) {
                Toast.makeText(context, "Please enter amount!", Toast.LENGTH_LONG).show();
            } else {
                pd.show();
                Map<String, String> map = new HashMap<>();
                map.put("Amount", amount);
                map.put("Pid", currentRequest.Pid);
                // Rid comes from the ride stored in Local, not from currentRequest. Concatenating
                // with "" turns the id into a String.
                map.put("Rid", local.getRide().Id + "");

                ApiManager.createFromBaseUrl("DriverResponseNegotiate", map, "POST", new Callback() {
                    @Override
                    public void done(String request) {
                        pd.dismiss();
                        // The popup is closed only when the response arrives, so it stays visible
                        // behind the progress dialog.
                        popupWindow.dismiss();
                        Log.e("ASA","request response is "+request);
                        try {
                            JSONObject requestObject = new JSONObject(request);
                            // Any Result other than "Success", and any parse error, shows the same
                            // failure toast.
                            if (requestObject.getString("Result").equals("Success")) {
                                Toast.makeText(context, "Message sent Successfully", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, "Request failure! Try again later!", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, "Request failure! Try again later!", Toast.LENGTH_LONG).show();
                        }
                    }
                }).execute();
            }
        }
    };

    View.OnClickListener btn_cancel_clk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            final ProgressDialog pd = new ProgressDialog(context);
            pd.setMessage("Please wait...");
            pd.setTitle("Processing");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
            Map<String, String> map = new HashMap<>();
            map.put("Pid", currentRequest.Pid);
            map.put("Rid", currentRequest.Rid);
            ApiManager.createFromBaseUrl("cancelRequest", map, "POST", new Callback() {
                @Override
                public void done(String request) {
                    pd.dismiss();
                    Intent intent = new Intent(context, DriverRideActivity.class);
                    context.startActivity(intent);
                }
            }).execute();
        }
    };

    /**
     * Inflates a new popup on each call. setFocusable(true) lets the EditText take keyboard input.
     */
    void popup_enterAmount() {
        View view = inflater.inflate(R.layout.popup_enter_amount, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(btn_ok_clk);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        et_enter_amount = (EditText) view.findViewById(R.id.et_enter_amount);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // Centred over the list with no offset.
        popupWindow.showAtLocation(lvRequest, Gravity.CENTER, 0, 0);
    }

    // товар по позиции
    Request getProduct(int position) {
        // getItem returns Object, so the cast restores the Request type.
        return ((Request) getItem(position));
    }
}
