/*
 * Shows a first-run dialog in which the user must tick an agreement box before the login button
 * opens the sdk_login activity and finishes the host activity. Tapping the rules text opens the
 * ShowPolicy dialog. When that dialog closes, it recreates this one with a waitPolicyAgree
 * argument of true, which makes the box start ticked.
 */
package com.dordetor.softstarsdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class ShowFirstTime extends DialogFragment {

    CheckBox agreecheck;
    Button btnlogin;
    /**
     * True only when ShowPolicy's close button rebuilt this dialog; onCreateView reads it from the
     * arguments.
     */
    @Nullable
    boolean waitPolicyAgree;
    int layout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Drops the title bar and uses the host app's layout_bg drawable, found by name, as the
        // window background. Outside touches do not close the dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int background = getResources().getIdentifier("layout_bg", "drawable", getActivity().getPackageName());
        dialog.getWindow().setBackgroundDrawableResource(background);
        dialog.setCanceledOnTouchOutside(false);


        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout and view IDs are looked up by name in the host activity's package.
        layout = getResources().getIdentifier("firstrun_dialog", "layout", getActivity().getPackageName());
        View v = inflater.inflate(layout, container, false);

        int agree = getResources().getIdentifier("agree", "id", getActivity().getPackageName());
        int memberrule = getResources().getIdentifier("memberrule", "id", getActivity().getPackageName());
        int login = getResources().getIdentifier("login", "id", getActivity().getPackageName());

        TextView rule = (TextView) v.findViewById(memberrule);
        agreecheck = (CheckBox) v.findViewById(agree);
        btnlogin = (Button) v.findViewById(login);

        Bundle bundle = getArguments();
        if (bundle != null) {
            waitPolicyAgree = bundle.getBoolean("waitPolicyAgree");

        }
        // The box is ticked before the listener below is attached, so this call does not run it.
        // The login button's enabled state at this point is whatever the layout gives it.
        if(waitPolicyAgree){
            agreecheck.setChecked(true);
        }

        agreecheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // After the user toggles the box, the login button is enabled exactly while the
                // box is ticked.
                if (agreecheck.isChecked()) {

                    btnlogin.setEnabled(true);
                } else {
                    btnlogin.setEnabled(false);
                }
            }
        });

        rule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any existing fragment tagged policy is removed in the same transaction before a
                // new ShowPolicy is shown. The transaction goes on the back stack.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("policy");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogFragment newFragment = new ShowPolicy();
                newFragment.show(ft, "policy");
            }
        });

        btnlogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rechecked here because, until the box is first toggled, the button's enabled
                // state comes from the layout. On success it clears the flag, starts login,
                // finishes the host activity and removes this dialog.
                if (agreecheck.isChecked()) {
                    waitPolicyAgree = false;
                    Intent intent = new Intent(getActivity(), sdk_login.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                    getActivity().getFragmentManager().beginTransaction().remove(ShowFirstTime.this).commit();
                }
            }
        });
        return v;
    }

}
