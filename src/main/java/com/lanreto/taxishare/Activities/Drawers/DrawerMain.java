/*
 * Builds the app's navigation drawer panel. onCreateView inflates the layout and loads the cached
 * user, complete user and vehicle from Local to fill the header with a name, a vehicle number and
 * a profile picture. It then gives each drawer row a click listener that starts an activity, opens
 * a feedback dialog or logs out. The host activity must call setUp after the view exists, so the
 * toggle links the DrawerLayout to the Toolbar. Each time the drawer opens, updateTags re-reads
 * Local. Row visibility follows the Role stored in CompleteUser. The feedback form and the image
 * upload send requests through ApiManager and read the "Result" field of the returned JSON.
 */
package com.lanreto.taxishare.Activities.Drawers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.taxishare.Activities.Activities.All_Vehicles;
import com.lanreto.taxishare.Activities.Activities.HomeScreenActivity;
import com.lanreto.taxishare.Activities.Activities.RequestForDriverActivity;
import com.lanreto.taxishare.Activities.Activities.SendAdminBroadcast;
import com.lanreto.taxishare.Activities.Activities.TipsActivity;
import com.lanreto.taxishare.Activities.Activities.Your_Rides;
import com.lanreto.taxishare.Activities.Data.Local;
import com.lanreto.taxishare.Activities.Models.CompleteUser;
import com.lanreto.taxishare.Activities.Models.User;
import com.lanreto.taxishare.Activities.Models.Vehicle;
import com.lanreto.taxishare.Activities.Services.ApiManager;
import com.lanreto.taxishare.Activities.Services.Callback;
import com.lanreto.taxishare.Activities.utility.UiUtility;
import com.lanreto.taxishare.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment placed inside the host's DrawerLayout; its view must exist before setUp, updateTags or
 * updateVehicleTextInDrawer touch any view field.
 */
public class DrawerMain extends Fragment {
    private DrawerLayout mDrawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle mDrawerToggle;
    /**
     * Clickable drawer rows, each bound and given its listener in onCreateView.
     */
    LinearLayout ll_home, ll_logout, ll_initiate_ride, ll_vehicles, ll_your_rides, ll_register, ll_tips, ll_feedback,ll_send_broadcast;
    /**
     * Read once in onCreateView; the feedback request and the broadcast-row check use this copy,
     * and updateTags does not refresh it.
     */
    User currentUser;
    TextView tv_username, tv_vehice;
    Local local;
    CircleImageView profilepic;
    /**
     * Read once in onCreateView; onResume decides row visibility from this field's Role, not from
     * a fresh read of Local.
     */
    CompleteUser cuser;

    /**
     * Android recreates fragments through this no-argument constructor, so it must stay public and
     * empty.
     */
    public DrawerMain() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.fragment_nav_drawer_driver, container, false);
        // Local is created before any lookup below; updateTags and every click handler depend on
        // this instance.
        local = new Local(getContext());
        tv_username = (TextView) layout.findViewById(R.id.tv_username);
        tv_vehice = (TextView) layout.findViewById(R.id.tv_vehicle);
        ll_home = (LinearLayout) layout.findViewById(R.id.ll_home);
        ll_logout = (LinearLayout) layout.findViewById(R.id.ll_logout);
        ll_vehicles = (LinearLayout) layout.findViewById(R.id.ll_vehicles);
        ll_register = (LinearLayout) layout.findViewById(R.id.ll_register);
        ll_register.setOnClickListener(ll_register_clk);
        ll_tips = (LinearLayout) layout.findViewById(R.id.ll_tips);
        ll_tips.setOnClickListener(ll_tips_clk);
        ll_feedback = (LinearLayout) layout.findViewById(R.id.ll_feedback);
        ll_feedback.setOnClickListener(ll_feedback_clk);
        ll_send_broadcast= (LinearLayout) layout.findViewById(R.id.ll_send_broadcast);
        ll_send_broadcast.setOnClickListener(ll_send_broadcast_clk);
        ll_your_rides = (LinearLayout) layout.findViewById(R.id.ll_your_rides);
        ll_initiate_ride = (LinearLayout) layout.findViewById(R.id.ll_initiate_ride);
        ll_initiate_ride.setOnClickListener(ll_initiate_ride_clk);
        profilepic = (CircleImageView) layout.findViewById(R.id.profilepic);
        cuser = local.getCompleteUser();
        currentUser = local.getUser();
        try {
            // Picasso shows ic_profile while loading and if loading fails; an exception, for
            // example from a null cuser, is swallowed so the rest of the drawer still builds.
            Picasso.with(getContext()).load(cuser.Image).placeholder(R.drawable.ic_profile).error(R.drawable.ic_profile).into(profilepic);
        } catch (Exception e) {
        }
        // Runs only after tv_username, tv_vehice and ll_register are bound, because it writes to
        // all three.
        updateTags();
        ll_logout.setOnClickListener(ll_logout_clk);
        ll_vehicles.setOnClickListener(ll_vehicles_clk);
        ll_home.setOnClickListener(ll_home_clk);
        ll_your_rides.setOnClickListener(ll_your_rides_clk);

        // Only the admin account may send broadcasts
        if (currentUser.Mobile.equalsIgnoreCase("5550001234")) {
            ll_send_broadcast.setVisibility(View.VISIBLE);
        } else {
            ll_send_broadcast.setVisibility(View.GONE);
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both rows are first made visible and then one is hidden, so after every resume exactly
        // one shows: Role "Driver" or "Both" hides register, and any other role hides vehicles.
        ll_register.setVisibility(View.VISIBLE);
        ll_vehicles.setVisibility(View.VISIBLE);
        if (!cuser.Role.equals("Driver") && !cuser.Role.equals("Both"))
            ll_vehicles.setVisibility(View.GONE);
        else
            ll_register.setVisibility(View.GONE);
    }

    /**
     * Creates Local lazily in case this runs before onCreateView, but tv_vehice must already be
     * bound; the vehicle line shows only when getCurrentRoleInApp returns 1.
     */
    public void updateVehicleTextInDrawer() {
        if (local == null)
            local = new Local(getContext());
        if (local.getCurrentRoleInApp() == 1) {
            tv_vehice.setVisibility(View.VISIBLE);
        } else {
            tv_vehice.setVisibility(View.GONE);
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, android.support.v7.widget.Toolbar toolbar) {
        mDrawerLayout = drawerLayout;
        // The toggle draws the toolbar's drawer icon and receives the drawer's open and close
        // events through the overrides below.
        mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Makes the activity rebuild its options menu so it can differ between the open
                // and closed drawer.
                getActivity().invalidateOptionsMenu();
                // Re-reads Local on each opening, so name, vehicle or role changes made in other
                // screens show up here.
                updateTags();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };

        // setDrawerListener replaces any listener already set, so this toggle becomes the drawer's
        // only listener.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // syncState is posted so it runs after the next layout pass, when the drawer's real open
        // or closed state is known; the icon then matches that state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }


    /**
     * Unlike the fields, this reads the user, vehicle and complete user fresh from Local on every
     * call; it can hide the register row but never shows it again, which is left to onResume.
     */
    public void updateTags() {
        User u = local.getUser();
        Vehicle v = local.getVehicle();
        tv_username.setText("Welcome " + u.Name);
        tv_vehice.setText("Vehicle " + v.VehicleNo);
        // This local variable shadows the field, so the field cuser keeps its onCreateView value.
        CompleteUser cuser = local.getCompleteUser();
        if (cuser.Role.equals("Both"))
            ll_register.setVisibility(View.GONE);
    }

    View.OnClickListener ll_logout_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With GPS on, the user is asked a question and either answer logs out; "Yes" also
            // opens the system location settings after the data is destroyed.
            if (isLocationEnabledOnPhone()) {
                new AlertDialog.Builder(getContext()).setTitle("Logout").setMessage(R.string.message_location_enabled_message)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                UiUtility.destroyCurrentDataAndLogout(local, getActivity());
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UiUtility.destroyCurrentDataAndLogout(local, getActivity());
                    }
                }).show();
            } else {
                UiUtility.destroyCurrentDataAndLogout(local, getActivity());
            }
        }
    };

    /**
     * Checks only the GPS provider; a phone with only network location enabled returns false and
     * logs out without the dialog.
     */
    public boolean isLocationEnabledOnPhone() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    View.OnClickListener ll_vehicles_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), All_Vehicles.class);
            startActivity(intent);

        }
    };

    View.OnClickListener ll_home_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), HomeScreenActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener ll_initiate_ride_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the home screen only when Local reports a chosen vehicle; otherwise a toast
            // asks for one and nothing opens.
            if (local.isVehicleSet()) {
                Intent intent = new Intent(getContext(), HomeScreenActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getContext(), "Please select Vehicle first!", Toast.LENGTH_SHORT).show();
            }

        }
    };
    View.OnClickListener ll_your_rides_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), Your_Rides.class);
            startActivity(intent);
        }
    };

    View.OnClickListener ll_register_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), RequestForDriverActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener ll_tips_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), TipsActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener ll_feedback_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Inflated with a null root because the AlertDialog supplies the parent when setView
            // attaches it.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.partial_feedback_form, null, false);
            final AlertDialog dialog = builder.setView(view).create();
            final EditText etFeedback = (EditText) view.findViewById(R.id.partial_ff_et_feedback);
            Button bAdd = (Button) view.findViewById(R.id.partial_ff_b_add);
            bAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is trimmed first, so input of only spaces counts as empty; for
                    // example "   " trims to length 0 and gets the "Add feedback" error.
                    String feedback = etFeedback.getText().toString().trim();
                    if (feedback.length() == 0) {
                        etFeedback.setError("Add feedback");
                    } else if (feedback.length() > 1000) {
                        etFeedback.setError("Content too large");
                    } else {
                        final ProgressDialog pd;
                        pd = new ProgressDialog(getContext());
                        pd.setIndeterminate(true);
                        // Cancelable, so the user can close the spinner while the request runs;
                        // the callback still calls dismiss later.
                        pd.setCancelable(true);
                        pd.setMessage("Adding feedback");
                        pd.show();
                        Map<String, String> params = new HashMap<>();
                        params.put("UserId", currentUser.Id);
                        params.put("Feedback", feedback);
                        // The form closes only when the JSON's Result equals "Success"; another
                        // value or a parse failure shows a toast and keeps the dialog open with
                        // its text for another try.
                        ApiManager.createFromBaseUrl("SendFeedback", params, "POST", new Callback() {
                            @Override
                            public void done(String jsonResult) {
                                pd.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(jsonResult);
                                    if (jsonObject.getString("Result").equals("Success")) {
                                        dialog.dismiss();
                                    } else {
                                        Toast.makeText(getContext(), "Failed to add feedback.", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception ex) {
                                    Toast.makeText(getContext(), "Failed to add feedback.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).execute();
                    }
                }
            });
            // The dialog has no built-in buttons; only the custom add button, whose listener is
            // set above, submits the form.
            dialog.show();
        }
    };
    View.OnClickListener ll_send_broadcast_clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getContext(), SendAdminBroadcast.class);
            startActivity(i);
        }
    };


    /**
     * Downloads the image at the CompleteUser's Image URL with URL.getContent, which reads the
     * network synchronously. It decodes the image, re-encodes it as JPEG at quality 100 and
     * returns it as Base64 text in DEFAULT mode, which inserts line breaks. Any failure along the
     * way returns the empty string.
     */
    String getImageString() {
        String encodedImage = "";
        try {
            CompleteUser u = local.getCompleteUser();
            URL url = new URL(u.Image);
            Bitmap bit = BitmapFactory.decodeStream((InputStream) url.getContent());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
        }
        return encodedImage;
    }

    /**
     * Posts the user id and the Base64 image to AddUserImages; a failed download therefore sends
     * an empty Image value.
     */
    void UploadImages(String uId, final ProgressDialog pd) {
        Map<String, String> map = new HashMap<>();
        map.put("Id", uId);
        map.put("Image", getImageString());
        ApiManager.createFromBaseUrl("AddUserImages", map, "POST", new Callback() {
            @Override
            public void done(String jsonResult) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);
                    // The passed ProgressDialog is dismissed only in this success branch; the
                    // failure branches show a toast and leave it as it is.
                    if (jsonObject.getString("Result").equals("Success")) {

                        Toast.makeText(getContext(), "Registered as Passenger successfully.", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                        ll_register.setVisibility(View.GONE);
                        CompleteUser cu = local.getCompleteUser();
                        // Saving Role "Both" makes later updateTags calls keep the register row
                        // hidden, and makes onResume show the vehicles row once cuser is reloaded.
                        cu.Role = "Both";
                        local.setCompleteUser(cu);

                    } else {
                        Toast.makeText(getContext(), "Failed to upload an Image! Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getContext(), "Failed to upload an Image! Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }
}
