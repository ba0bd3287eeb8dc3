/*
 * Shows one tutorial page. TutorialActivity creates it with newInstance(style) and fills it
 * through the setters before it is attached. onCreateView then inflates the layout chosen by
 * style, and bindViews applies the stored values. Integer properties treat -1 and 0 as unset, and
 * an empty heading or content text hides that view. The values are saved in onSaveInstanceState
 * and read back in onCreate, so a rebuilt fragment shows the same page.
 */
package com.lantavan.common.view.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavan.common.R;

public class TutorialFragment extends Fragment {
    /**
     * The color fields hold color resource ids, which bindViews resolves through
     * getResources().getColor(); the size fields are in sp.
     */
    private int backgroundColor = -1;
    private int backgroundResource = -1;
    private int imageRes = -1;
    private int headingColor = -1;
    private int contentColor = -1;
    private int headingSize = -1;
    private int contentSize = -1;
    private String headingText;
    private String contentText;
    private View container;
    private TextView heading;
    private TextView content;
    private ImageView welcomeImage;

    public static TutorialFragment newInstance(int style) {
        TutorialFragment frag = new TutorialFragment();
        Bundle bundle = new Bundle();
        // The style travels as an argument, so it survives the system recreating the fragment,
        // while the setter values rely on saved state.
        bundle.putInt("style", style);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * A fragment the system rebuilds, e.g. after the activity is recreated, gets back here the
     * values its setters were given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            backgroundColor = savedInstanceState.getInt("backgroundColor");
            imageRes = savedInstanceState.getInt("imageRes");
            headingColor = savedInstanceState.getInt("headingColor");
            contentColor = savedInstanceState.getInt("contentColor");
            headingSize = savedInstanceState.getInt("headingSize");
            contentSize = savedInstanceState.getInt("contentSize");
            headingText = savedInstanceState.getString("headingText");
            contentText = savedInstanceState.getString("contentText");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate.
        super.onSaveInstanceState(outState);
        outState.putInt("backgroundColor", backgroundColor);
        outState.putInt("imageRes", imageRes);
        outState.putInt("headingColor", headingColor);
        outState.putInt("contentColor", contentColor);
        outState.putInt("headingSize", headingSize);
        outState.putInt("contentSize", contentSize);
        outState.putString("headingText", headingText);
        outState.putString("contentText", contentText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Style 0, 1 or 2 picks the layout. Any other value returns null, so the page has no view.
        switch (getArguments().getInt("style", 0)) {
            case 0:
                v = inflater.inflate(R.layout.fragment_tutorial, container, false);
                break;
            case 1:
                v = inflater.inflate(R.layout.fragment_tutorial_2, container, false);
                break;
            case 2:
                v = inflater.inflate(R.layout.fragment_tutorial_3, container, false);
                break;
            default:
                return null;
        }

        bindViews(v);
        return v;
    }

    /**
     * Reads resources, so it needs the fragment attached. The heading and content views are used
     * without null checks, so the layout must contain them.
     */
    public void bindViews(View v) {
        container = v.findViewById(R.id.tutorial_container);
        heading = (TextView) v.findViewById(R.id.heading);
        content = (TextView) v.findViewById(R.id.content);
        welcomeImage = (ImageView) v.findViewById(R.id.welcome_img);

        if (backgroundColor != -1 && backgroundColor != 0) {
            container.setBackgroundColor(getResources().getColor(backgroundColor));
        }

        if (backgroundResource != -1 && backgroundColor != 0) {
            container.setBackgroundResource(backgroundResource);
        }


        // TextUtils.isEmpty treats null and "" alike, so a page without a heading drops the view
        // and the space it takes.
        if (TextUtils.isEmpty(headingText)) {
            heading.setVisibility(View.GONE);
        } else {
            heading.setText(headingText);
        }

        if (TextUtils.isEmpty(contentText)) {
            content.setVisibility(View.GONE);
        } else {
            content.setText(contentText);
        }

        // A 0 comes from TutorialConfig padding and a -1 from the field default; either one leaves
        // the layout's own image.
        if (imageRes != -1 && imageRes != 0) {
            welcomeImage.setImageResource(imageRes);
        }


        if (headingColor != -1 && headingColor != 0) {
            heading.setTextColor(getResources().getColor(headingColor));
        }

        if (contentColor != -1 && contentColor != 0) {
            content.setTextColor(getResources().getColor(contentColor));
        }


        if (headingSize != -1 && headingSize != 0) {
            // COMPLEX_UNIT_SP renders a size of 18 as 18 sp, scaled by the user's font-size
            // setting.
            heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingSize);
        }

        if (contentSize != -1 && contentSize != 0) {
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        }
    }

    public void setHeading(String headingText) {
        this.headingText = headingText;
    }

    public void setContent(String contentText) {
        this.contentText = contentText;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public void setHeadingColor(int headingColor) {
        this.headingColor = headingColor;
    }

    public void setContentColor(int contentColor) {
        this.contentColor = contentColor;
    }

    public void setHeadingSize(int headingSize) {
        this.headingSize = headingSize;
    }

    public void setContentSize(int contentSize) {
        this.contentSize = contentSize;
    }
}
