/*
 * Group-buy merchandise detail that extends the list item with rules, delivery cost and an article
 * whose content is a JSON array of styled nodes. getItems parses that content into Item objects,
 * and each node's buildTextViewStyle applies its CSS-like style strings to an Android TextView:
 * colors in hex or rgba form, sizes with a two-letter unit suffix, alignment, line spacing, bold,
 * italic, underline and top margin. The three parse helpers are private to the node and are called
 * only from buildTextViewStyle.
 */
package cn.selvolio.mall.entity;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lantavan.common.util.UiUtils;

import java.util.List;

public class MerchandiseDetail extends MerchandiseItem {
    public String detail_image;
    public List<String> rules;
    public ArticleDtoBean article_dto;

    public int low_price;
    public int delivery_cost; //运费
    public String delivery_time;

    public int getTotalPrice() {
        // Total is delivery_cost plus group_price, e.g. 300 + 1990 gives 2290; low_price plays no
        // part.
        return delivery_cost + group_price;
    }

    public static class ArticleDtoBean {
        public String id;
        public String title;
        public String content;

        public List<Item> getItems() {
            // Every call parses content again with fastjson and returns a new list; nothing is
            // cached.
            return JSON.parseArray(content, Item.class);
        }

        public static class Item {
            public int type;
            public VNodeBean vNode;
            public boolean hidden;
            public boolean selected;

            public static class VNodeBean {
                /**
                 * Returns TRANSPARENT for null or empty input and for strings starting with
                 * neither # nor rgba; hex strings go through Color.parseColor, which throws on a
                 * malformed value.
                 */
                private int parseColor(String color) {
                    if (!TextUtils.isEmpty(color)) {
                        if (color.startsWith("#")) {
                            return Color.parseColor(color);
                        } else if (color.startsWith("rgba")) {
                            // Drops the five-character "rgba(" prefix and the closing parenthesis,
                            // e.g. "rgba(255, 0, 0, 0.5)" becomes "255, 0, 0, 0.5" before the
                            // comma split.
                            color = color.substring(5, color.length() - 1);
                            String[] rgba = color.split(",");
                            // Alpha arrives as 0 to 1 and is scaled to 0 to 255 and truncated, so
                            // 0.5 gives 127; red, green and blue are read as integers after
                            // trimming spaces.
                            return Color.argb((int) (255 * Float.parseFloat(rgba[3].trim())), Integer.parseInt(rgba[0].trim()), Integer.parseInt(rgba[1].trim()), Integer.parseInt(rgba[2].trim()));
                        }
                    }
                    return Color.TRANSPARENT;
                }

                private int parsePx(String px) {
                    // Drops the last two characters as the unit, truncates to int and converts
                    // with UiUtils.pxToDp, e.g. "12.7px" becomes 12 before conversion; null or a
                    // value shorter than two characters throws.
                    return UiUtils.pxToDp((int) Float.parseFloat(px.substring(0, px.length() - 2)));
                }

                private float parseSp(String sp) {
                    // Drops a two-character unit and keeps the number as is, e.g. "14px" gives
                    // 14.0, which setTextSize then reads in sp.
                    return Float.parseFloat(sp.substring(0, sp.length() - 2));
                }
                public String text;
                public StyleBean style;
                public Attrs attrs;

                /**
                 * style must be set and fontSize non-null, since fontSize is parsed without a
                 * check; empty color or backgroundColor turn transparent.
                 */
                public void buildTextViewStyle(TextView textView) {
                    textView.setTextColor(parseColor(style.color));
                    textView.setTextSize(parseSp(style.fontSize));
                    textView.setBackgroundColor(parseColor(style.backgroundColor));
                    // Only "center" and "right" are matched; any other value, including null,
                    // left-aligns.
                    int gravity = "center".equals(style.textAlign) ? Gravity.CENTER : "right".equals(style.textAlign) ? Gravity.RIGHT : Gravity.LEFT;
                    textView.setGravity(gravity);
                    // Adds one pixel and uses lineHeight as the multiplier, so a lineHeight left
                    // at 0 by the JSON gives a multiplier of 0.
                    textView.setLineSpacing(1.0f, style.lineHeight);
                    if ("bold".equalsIgnoreCase(style.fontWeight)) {
                        // Bold and underline are OR-ed into the current paint flags and never
                        // cleared here.
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                    }

                    if ("italic".equalsIgnoreCase(style.fontStyle)) {
                        // A negative skew slants the glyphs to fake italics; the match ignores
                        // case.
                        textView.getPaint().setTextSkewX(-0.5f);
                    }

                    if ("underline".equalsIgnoreCase(style.textDecoration)) {
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                    if (!TextUtils.isEmpty(style.marginTop)) {
                        // Top margin is applied as top padding, and the other three paddings are
                        // set to 0.
                        textView.setPadding(0, parsePx(style.marginTop), 0, 0);
                    }
                }



                public static class StyleBean {
                    public String color;
                    public String backgroundColor;
                    public String textAlign;
                    public String fontSize;
                    public float lineHeight;
                    public String letterSpacing;
                    public String wordBreak; //word-break
                    public String fontWeight;
                    public String fontStyle;
                    public String textDecoration;
                    public String marginTop;

                    @Override
                    public String toString() {
                        // Prints color, alignment, size and spacing fields only; fontWeight,
                        // fontStyle, textDecoration and marginTop are left out.
                        return "StyleBean{" +
                                "color='" + color + '\'' +
                                ", backgroundColor='" + backgroundColor + '\'' +
                                ", textAlign='" + textAlign + '\'' +
                                ", fontSize='" + fontSize + '\'' +
                                ", lineHeight=" + lineHeight +
                                ", letterSpacing='" + letterSpacing + '\'' +
                                ", wordBreak='" + wordBreak + '\'' +
                                '}';
                    }
                }

                public static class Attrs {
                    public String src; //img
                }

            }
        }
    }

}
