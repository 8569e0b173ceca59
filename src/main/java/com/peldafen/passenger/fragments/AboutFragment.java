/*
 * Shows the about screen. onCreateView inflates the layout and looks up its views, and hides the
 * about text when it holds only whitespace. onActivityCreated runs after the views exist and fills
 * in the toolbar title, the logo and the build's version name. onDestroyView then drops the root,
 * container, version and about-text references.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.views.MenuToolbar;

/**
 *
 * Fragment responsible for showing the about page.
 * Shows a simple info page and version.
 *
 */
public class AboutFragment extends BaseFragment {

    // Root layout
    private ViewGroup mRootView;

    // Text views
    private TextView mAboutLinks;
    private ViewGroup mTextContainer;
    private TextView mAboutText;
    private TextView mVersionText;
    // Toolbar
    private MenuToolbar mMenuToolbar;


    //*************************** INITIALIZATION ***************************


    public AboutFragment() {}


    // Get instance
    public static AboutFragment getInstance() {

        // Creates the fragment without arguments, since this class reads none.
        return new AboutFragment();
    }


    //************************** LIFE CYCLE EVENTS **************************


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);
        mTextContainer = (ViewGroup) mRootView.findViewById(R.id.about_text_container);
        mAboutText = (TextView) mRootView.findViewById(R.id.about_text);
        // Hides the about text when the layout's text is empty or only whitespace, so no blank
        // block takes space; text "  " trims to "" and the view becomes GONE.
        if(mAboutText.getText().toString().trim().isEmpty()) {
            mAboutText.setVisibility(View.GONE);
        }
        mAboutLinks = (TextView) mRootView.findViewById(R.id.about_links_text);
        // LinkMovementMethod lets touches on links in this text reach their click handlers;
        // without it links render but do not respond.
        mAboutLinks.setMovementMethod(LinkMovementMethod.getInstance());

        mVersionText = (TextView) mRootView.findViewById(R.id.about_version);

        mMenuToolbar =(MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        return mRootView;

    }


    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The fragment can outlive its view, so these references are released here and looked up
        // again in the next onCreateView.
        mRootView = null;
        mTextContainer = null;
        mVersionText = null;
        mAboutText = null;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The activity may be missing or closing by now, and then the toolbar and version setup is
        // skipped.
        if (getActivity() == null || getActivity().isFinishing()) return;

        mMenuToolbar.setTitle(R.string.title_about);
        mMenuToolbar.setLogo(R.drawable.ic_action_menu);
        // Shows the version name compiled into BuildConfig.
        mVersionText.setText(BuildConfig.VERSION_NAME);

    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
