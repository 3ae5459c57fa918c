/*
 * Inflates and fills one list row for a feed item. The layout name comes from config's
 * tableCellStyle, or from tableCellStyle.first at position 0. That name selects both the layout
 * resource and the style map under tableCellStyles in AppConfig. A branch for each layout name
 * fills the label, the sublabel and the image from item fields named in config, applying colors
 * from the style map. Last, the trailing indicator is hidden and the row disabled when config
 * marks it not selectable; otherwise the indicator is set to a FontAwesome character.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradabex.codebase.util.AsyncImage;
import com.bradabex.codebase.util.FeedFieldUtils;
import com.bradabex.codebase.util.MapUtil;

import java.util.Map;

public class ListViewRowFactory {

    public static ListViewRow createRowView(Context context, Map<String, Object> config, Map<String, Object> item, ViewGroup parent) {
        // Position 0 means rows built through this overload always get the tableCellStyle.first
        // layout when one is configured.
        return createRowView(context, config, item, parent, 0);
    }
    public static ListViewRow createRowView(Context context, Map<String, Object> config, Map<String, Object> item, ViewGroup parent, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String layoutName = (String) config.get("tableCellStyle");

        // "tableCellStyle.first" is looked up as a single literal key in the config map, not as a
        // nested path.
        if (config.containsKey("tableCellStyle.first") && position==0) {
            layoutName = (String) config.get("tableCellStyle.first");
        }

        // The resource name is "list_", then the layout name, then whatever getTextDirection
        // returns; "withIcon" starts as "list_withIcon". One layout name can therefore map to a
        // different resource for each text direction.
        Integer rowLayout = ResourceMap.getInstance().getLayoutId(context, "list_" + layoutName + AppConfig.getInstance().getTextDirection());
        ListViewRow rowView = (ListViewRow) inflater.inflate(rowLayout, parent, false);
        // The dotted name is passed to AppConfig as one path. The style map found there supplies
        // the color keys and the image settings used below.
        Map<String, Object> cellStyle = (Map<String, Object>) AppConfig.getInstance().getObject("tableCellStyles." + layoutName);

        // Names are matched ignoring case, in this order. A name matching no branch gets no label
        // text, only the indicator handling at the end.
        if (layoutName.equalsIgnoreCase("withIcon")) {

            TextView textView = (TextView) rowView.findViewById(R.id.label);
            String text = FeedFieldUtils.getLabelForItem(item, config, "cellTitleField");
            // Field text is parsed as HTML, so entities and inline tags in feed values are
            // rendered rather than shown literally.
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("titleColor")) {
                // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and some color names,
                // and throws IllegalArgumentException on any other string.
                textView.setTextColor(Color.parseColor((String) cellStyle.get("titleColor")));
            }

            textView = (TextView) rowView.findViewById(R.id.sublabel);
            text = FeedFieldUtils.getLabelForItem(item, config, "cellSubTitleField");
            textView.setText(Html.fromHtml(text));

            if (cellStyle.containsKey("subtitleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("subtitleColor")));
            }
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
            String url = MapUtil.getStringByPath(item, (String) config.get("cellImageField"));
            // The image is requested only for a non-null, non-empty URL; the withIconNoSublabel
            // branch below passes the URL on without this check.
            if (url != null && !url.equalsIgnoreCase("")) {
                AsyncImage.drawImageView(cellStyle, imageView, url, null);
            }
        } else if (layoutName.equalsIgnoreCase("withIconNoSublabel")) {
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            String text = FeedFieldUtils.getLabelForItem(item, config, "cellTitleField");
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("titleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("titleColor")));
            }

            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
            String url = MapUtil.getStringByPath(item, (String) config.get("cellImageField"));
            AsyncImage.drawImageView(cellStyle, imageView, url, null);
        } else if (layoutName.equalsIgnoreCase("withoutIcon")) {
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            String text = FeedFieldUtils.getLabelForItem(item, config, "cellTitleField");
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("titleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("titleColor")));
            }
        } else if (layoutName.equalsIgnoreCase("centeredText")) {
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            String text = FeedFieldUtils.getLabelForItem(item, config, "cellTitleField");
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("titleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("titleColor")));
            }
        } else if (layoutName.equalsIgnoreCase("withoutIconSublabel")) {
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            String text = FeedFieldUtils.getLabelForItem(item, config, "cellTitleField");
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("titleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("titleColor")));
            }
            textView = (TextView) rowView.findViewById(R.id.sublabel);
            text = FeedFieldUtils.getLabelForItem(item, config, "cellSubTitleField");
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("subtitleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("subtitleColor")));
            }
        } else if (layoutName.equalsIgnoreCase("twoColSublabels")) {
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            String text = FeedFieldUtils.getLabelForItem(item, config, "cellTitleField");
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("titleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("titleColor")));
            }

            textView = (TextView) rowView.findViewById(R.id.sublabel);
            text = FeedFieldUtils.getLabelForItem(item, config, "cellSubTitleField");
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("subtitleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("subtitleColor")));
            }
        } else if (layoutName.toLowerCase().contains("prayerrow")) {
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            String text = FeedFieldUtils.getLabelForItem(item, config, "cellTitleField");
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("titleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("titleColor")));
            }

            textView = (TextView) rowView.findViewById(R.id.sublabel);
            text = FeedFieldUtils.getLabelForItem(item, config, "cellSubTitleField");
            // replace markup tags with spaces so the subtitle shows as plain text
            text = text.replaceAll("</*[^>]+>*", " ");
            // Replacing tags leaves spaces where they stood, so trimming removes the ones at the
            // ends: "<p>Hi</p>" becomes " Hi " and then "Hi".
            text = text.trim();
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("subtitleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("subtitleColor")));
            }
        } else if (layoutName.equalsIgnoreCase("download") ||
                layoutName.equalsIgnoreCase("download_sub")) {
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            String text = FeedFieldUtils.getLabelForItem(item, config, "cellTitleField");
            textView.setText(Html.fromHtml(text));
            if (cellStyle.containsKey("titleColor")) {
                textView.setTextColor(Color.parseColor((String) cellStyle.get("titleColor")));
            }
        }

        // When present, "selectable" must be a Boolean or the cast throws; if it is absent, the
        // row counts as selectable.
        if (config.containsKey("selectable") && !(Boolean) config.get("selectable")) {
            TextView textView = (TextView)rowView.findViewById(R.id.indicator);
            // Not every row layout has an indicator, so it is looked up and checked for null.
            if (textView != null) {
                // INVISIBLE, unlike GONE, keeps the indicator's space, so the text in the row does
                // not shift.
                textView.setVisibility(View.INVISIBLE);
            }
            rowView.setEnabled(false);
        } else {

            TextView ind = (TextView) rowView.findViewById(R.id.indicator);
            if (ind != null) {
                Typeface font = CustomFont.getFontAwesome(context);
                ind.setTypeface(font);
                // Html.fromHtml turns the numeric entity into a single character, which the
                // FontAwesome typeface set above draws as an icon.
                String arrow = Html.fromHtml("&#xf054;").toString();
                ind.setText(arrow);
            }
        }
        return rowView;
    }
}
