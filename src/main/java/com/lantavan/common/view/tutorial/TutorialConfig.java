/*
 * Holds the per-page content for a tutorial whose page count is fixed at construction: headings,
 * texts, images, background colors, and text colors and sizes. Each is an array indexed by page
 * and read by TutorialActivity's pager adapter. A setter keeps an array of at least count entries
 * as given and copies a shorter one into a count-sized array, so any page position can index every
 * stored array.
 */
package com.lantavan.common.view.tutorial;

import com.lantavan.common.R;

public class TutorialConfig {
    private final int count;
    private int defaultColor = R.color.tc4;
    private int defaultBackground = R.color.bc_tutorial;


    private int[] backgroundColors;
    private String[] headings;
    private int[] images;
    private String[] contents;

    private int[] headingColors;
    private int[] contentColors;

    private int[] headingSizes;
    private int[] contentSizes;


    public TutorialConfig(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    /**
     * With count 4 and two colors, the stored array is {c0, c1, 0, 0}, and TutorialFragment treats
     * the padded zeros as unset. A null argument throws NullPointerException when its length is
     * read.
     */
    public void setBackgroundColors(int[] backgroundColors) {
        if (backgroundColors.length < count) {
            // The padded array is allocated on the first short call and reused by later ones,
            // which overwrite only their own leading entries.
            if (this.backgroundColors == null) this.backgroundColors = new int[count];
            System.arraycopy(backgroundColors, 0, this.backgroundColors, 0, backgroundColors.length);
        } else {
            // An array of count or more entries is kept by reference, not copied, and entries past
            // count are never read.
            this.backgroundColors = backgroundColors;
        }
    }

    public void setHeadings(String[] headings) {
        if (headings.length < count) {
            // Missing headings stay null, and TutorialFragment hides the heading view for them.
            if (this.headings == null) this.headings = new String[count];
            System.arraycopy(headings, 0, this.headings, 0, headings.length);
        } else {
            this.headings = headings;
        }
    }

    public void setContents(String[] contents) {
        if (contents.length < count) {
            if (this.contents == null) this.contents = new String[count];
            System.arraycopy(contents, 0, this.contents, 0, contents.length);
        } else {
            this.contents = contents;
        }
    }

    public void setDefaultBackground(int defaultBackground) {
        this.defaultBackground = defaultBackground;
    }

    public void setImages(int[] images) {
        if (images.length < count) {
            if (this.images == null) this.images = new int[count];
            System.arraycopy(images, 0, this.images, 0, images.length);
        } else {
            this.images = images;
        }
    }

    public int[] getBackgroundColors() {
        return backgroundColors;
    }

    public void setHeadingColors(int[] headingColors) {
        if (headingColors.length < count) {
            if (this.headingColors == null) this.headingColors = new int[count];
            System.arraycopy(headingColors, 0, this.headingColors, 0, headingColors.length);
        } else {
            this.headingColors = headingColors;
        }
    }

    public void setContentColors(int[] contentColors) {
        if (contentColors.length < count) {
            if (this.contentColors == null) this.contentColors = new int[count];
            System.arraycopy(contentColors, 0, this.contentColors, 0, contentColors.length);
        } else {
            this.contentColors = contentColors;
        }
    }

    public int[] getImages() {
        return images;
    }

    /**
     * TutorialFragment applies sizes in sp; a 0 or -1 entry leaves the layout's own size.
     */
    public void setHeadingSizes(int[] headingSizes) {
        if (headingSizes.length < count) {
            if (this.headingSizes == null) this.headingSizes = new int[count];
            System.arraycopy(headingSizes, 0, this.headingSizes, 0, headingSizes.length);
        } else {
            this.headingSizes = headingSizes;
        }
    }

    public void setContentSizes(int[] contentSizes) {
        if (contentSizes.length < count) {
            if (this.contentSizes == null) this.contentSizes = new int[count];
            System.arraycopy(contentSizes, 0, this.contentSizes, 0, contentSizes.length);
        } else {
            this.contentSizes = contentSizes;
        }
    }

    public String[] getHeadings() {
        return headings;
    }

    public String[] getContents() {
        return contents;
    }

    public int[] getHeadingColors() {
        return headingColors;
    }

    public int[] getContentColors() {
        return contentColors;
    }

    public int[] getHeadingSizes() {
        return headingSizes;
    }

    public int[] getContentSizes() {
        return contentSizes;
    }
}
