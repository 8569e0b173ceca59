/*
 * Toolbar view whose left button acts according to mMode: HAMBURGER posts a DrawerEvent, BACK
 * posts a BACK NavigationEvent, and CANCEL posts a CancelEvent. A call button dials the company
 * phone number read from the stored company JSON preference. A cancel button posts a BACK
 * NavigationEvent. Other code reconfigures the toolbar by posting ToolbarEvents, each of which
 * changes either the left icon and mode or the call button's visibility. Buttons are found by id
 * after inflation, and no click listener is set for a button the layout lacks.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.DrawerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.ToolbarEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MenuToolbar extends LinearLayout {
    private ImageButton mHamburger;
    private ImageButton mCall;
    private ImageButton mCancel;
    private TextView mTitle;
    private String mCompanyPhone;
    /**
     * Starts as HAMBURGER, so until a ToolbarEvent or setMode arrives the left button opens the
     * drawer.
     */
    private ToolbarMode mMode = ToolbarMode.HAMBURGER;

    public MenuToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MenuToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuToolbar(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // It subscribes once the view is inflated, so ToolbarEvents posted before it is attached
        // reach it; it unsubscribes when it leaves the window and subscribes again on return.
        EventBus.getDefault().register(this);

        mHamburger = (ImageButton) findViewById(R.id.toolbar_hamburger);
        mTitle = (TextView) findViewById(R.id.toolbar_title);
        mCall = (ImageButton) findViewById(R.id.toolbar_call);
        mCancel = (ImageButton) findViewById(R.id.toolbar_cancel);

        if (mHamburger != null) {
        mHamburger.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mMode) {
                    case HAMBURGER:
                        EventBus.getDefault().post(new DrawerEvent(true));
                        break;
                    case BACK:
                        EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
                        break;
                    case CANCEL:
                        // In CANCEL mode the event is posted only while the left button is
                        // VISIBLE, so after clearLogo it posts nothing.
                        if (mHamburger.getVisibility() == VISIBLE) {
                            EventBus.getDefault().post(new CancelEvent());
                        }
                        break;
                }
            }
        }); }

        if (mCall != null) {
        mCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getVisibility() == View.VISIBLE) {
                    // mCompanyPhone is filled only by setCallVisablility. The number goes to the
                    // dialer, which leaves placing the call to the user.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mCompanyPhone));
                    // The activity is started from the application object, not from an activity,
                    // which requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Application.getSharedInstance().startActivity(intent);
                }
            }
        }); }

        if (mCancel != null) {
            mCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through a BACK NavigationEvent, the same path the left button takes in
                    // BACK mode.
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
                }
            });
        }
    }

    public void setTitle(int stringRes) {
        if (mTitle != null) {
            mTitle.setText(getResources().getString(stringRes));
        }
    }

    public void setLogo(int drawableRes) {
        if (mHamburger != null) {
            mHamburger.setImageResource(drawableRes);
        }
    }

    /**
     * Swaps the call button for the cancel button; GONE also frees the call button's space.
     */
    public void setCancel() {
        mCall.setVisibility(GONE);
        mCancel.setVisibility(VISIBLE);
    }

    public void clearLogo() {
        // INVISIBLE keeps the button's space, so the title does not shift.
        mHamburger.setVisibility(INVISIBLE);
    }

    public void setMode(ToolbarMode mode) {
        mMode = mode;
    }

    /**
     * With true, it finds the call button if needed, shows it and loads the phone number once; a
     * missing or unparsable preference turns visable to false. With false, or after such a
     * failure, the button becomes INVISIBLE and keeps its space. For example, true with an empty
     * preference shows the button and then hides it again at the end.
     */
    public void setCallVisablility(boolean visable) {
        if (visable) {
            if (mCall == null) mCall = (ImageButton) findViewById(R.id.toolbar_call);

            if (mCall == null) {
                return;
            }

            mCall.setVisibility(VISIBLE);

            // Once loaded, the number is cached in this view, so later preference changes are not
            // read.
            if (mCompanyPhone == null) {
                String companyPref = Application.getPrefString(R.string.shared_pref_company, "");
                if (!TextUtils.isEmpty(companyPref)) {
                    JSONObject json;
                    Company company;

                    try {
                        json = (JSONObject) new JSONTokener(companyPref).nextValue();
                        company = BeanUtil.objectFromMap(JsonUtil.fromJson(json), Company.class);
                        mCompanyPhone = company.getPhoneNumber();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        visable = false;
                    }
                } else {
                    visable = false;
                }
            }
        }

        if (!visable) {
            mCall.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onFinishInflate has already registered before the first attach, and EventBus rejects a
        // second registration, so this check only re-registers after a detach.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(ToolbarEvent event) {
        // A nonzero icon id marks an icon change and brings the new mode with it. A zero id means
        // the event only sets call visibility, and mMode stays as it is.
        if (event.mIconResId != 0) {
            setLogo(event.mIconResId);
            mMode = event.mMode;
        } else {
            setCallVisablility(event.mVisable);
        }
    }

    public ToolbarMode getMode() {
        return mMode;
    }
}
