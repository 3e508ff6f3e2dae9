/*
 * Shows one text area that switches between the contract, privacy and regulations string
 * resources, each found by name. Buttons swap the text and scroll back to the top. The close
 * button shows a fresh ShowFirstTime with waitPolicyAgree set to true, so the agreement box there
 * starts ticked, and then removes this dialog.
 */
package com.dordetor.softstarsdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class ShowPolicy extends DialogFragment {

    /**
     * Set in onCreateView and updated by each of the three text buttons.
     */
    @Nullable
    TextView tvshowcontent;
    ScrollView scrollview;
    /**
     * Resource IDs of the three texts. setText with an int resolves it as a string resource, so a
     * name that is not found gives 0 and makes setText throw Resources.NotFoundException.
     */
    int privacystring, contractstring, regulationstring;
    /**
     * The close button is the only code that sets this, always to true; it is passed on as an
     * argument and never read here.
     */
    boolean waitPolicyAgree;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Same window setup as ShowFirstTime: no title, a layout_bg background, and no closing on
        // outside touches.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int background = getResources().getIdentifier("layout_bg", "drawable", getActivity().getPackageName());
        dialog.getWindow().setBackgroundDrawableResource(background);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        int layout = getResources().getIdentifier("policiesdialog", "layout", getActivity().getPackageName());
        View v = inflater.inflate(layout, container, false);

        int contract = getResources().getIdentifier("contract", "id", getActivity().getPackageName());
        int privacy = getResources().getIdentifier("privacy", "id", getActivity().getPackageName());
        int showcontent = getResources().getIdentifier("showcontent", "id", getActivity().getPackageName());
        int regulation = getResources().getIdentifier("regulation", "id", getActivity().getPackageName());
        int close = getResources().getIdentifier("close", "id", getActivity().getPackageName());
        int scroll = getResources().getIdentifier("scrollView1", "id", getActivity().getPackageName());

        privacystring = getResources().getIdentifier("privacy", "string", getActivity().getPackageName());
        contractstring = getResources().getIdentifier("contract", "string", getActivity().getPackageName());
        regulationstring = getResources().getIdentifier("user_regulations", "string", getActivity().getPackageName());

        final Button btncontract = (Button) v.findViewById(contract);
        final Button btnprivacy = (Button) v.findViewById(privacy);
        final Button btnregulation = (Button) v.findViewById(regulation);
        tvshowcontent = (TextView) v.findViewById(showcontent);
        final Button btnclose = (Button) v.findViewById(close);
        scrollview = (ScrollView) v.findViewById(scroll);
        // The contract text is shown first.
        tvshowcontent.setText(contractstring);

        btncontract.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tvshowcontent.setText(contractstring);
                // Scrolling to the top keeps a newly chosen text from opening at the previous
                // text's scroll offset.
                scrollview.scrollTo(0, 0);
            }
        });

        btnprivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tvshowcontent.setText(privacystring);
                scrollview.scrollTo(0, 0);
            }
        });
        btnregulation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tvshowcontent.setText(regulationstring);
                scrollview.scrollTo(0, 0);
            }
        });
        btnclose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                waitPolicyAgree = true;
                // The flag reaches the new ShowFirstTime through its arguments bundle, where
                // onCreateView reads it to pre-tick the box.
                Bundle localBundle = new Bundle();
                localBundle.putBoolean("waitPolicyAgree", waitPolicyAgree);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Any fragment already tagged dialog is removed in the same transaction. The
                // transaction goes on the back stack before the new dialog is shown under that
                // tag.
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogFragment newFragment = new ShowFirstTime();
                newFragment.setArguments(localBundle);
                newFragment.show(ft, "dialog");
                // Removes this dialog in a separate transaction on the activity's fragment
                // manager.
                getActivity().getFragmentManager().beginTransaction().remove(ShowPolicy.this).commit();
            }
        });

        return v;
    }
}
