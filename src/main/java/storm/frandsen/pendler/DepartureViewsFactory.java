/*
 * Supplies the rows of the home-screen widget's train list as RemoteViews. onDataSetChanged copies
 * PendlerPalApplication.TrainsWidget into m_Items, and getCount and getViewAt read only from that
 * copy. getViewAt turns one Train into a row, choosing its label, badge, delay marker and track
 * text. The theme is read once in the constructor, while the departure or arrival board type is
 * read from preferences for every row.
 */
package storm.frandsen.pendler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import storm.frandsen.pendler.data.Train;

public class DepartureViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context m_Context = null;
    /**
     * Captured once at construction, so a theme change shows only in rows built by a factory
     * created after it.
     */
    private int m_Theme;

    private SharedPreferences m_Pref;
    /**
     * Private snapshot of the shared widget train list; only onDataSetChanged refills it, so rows
     * stay consistent between refreshes.
     */
    private ArrayList<Train> m_Items = new ArrayList<>();

    public DepartureViewsFactory(Context context, Intent intent) {
        m_Context = context;
        m_Pref = PreferenceManager.getDefaultSharedPreferences(context);
        m_Theme = Utils.getTheme(m_Context);
    }
    @Override
    public void onCreate() {

        PendlerPalApplication.logEvent("Show Widget", "Yes");
    }
    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return m_Items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A fresh row is built on every call, so every view whose state can differ between trains
        // must be set explicitly below.
        RemoteViews ret = new RemoteViews(m_Context.getPackageName(),R.layout.list_item_train);

        // Board type comes from preferences: departure boards label the row with the train's
        // Direction, arrival boards with its Origin.
        int boardType = m_Pref.getInt(GlobalConstants.PREF_KEY_WIDGET_DEPARTURE_ARRIVAL_TYPE, PendlerPalApplication.BOARD_TYPE_DEPARTURE);
        Train train = m_Items.get(position);
        // The on-time marker is the default; the cancelled and delayed branches below replace it.
        ret.setImageViewResource(R.id.image_on_time, R.drawable.marker_on_time_ok);
        ret.setTextViewText(R.id.text_train_time, train.Time);
        if (boardType == PendlerPalApplication.BOARD_TYPE_DEPARTURE) {
            ret.setTextViewText(R.id.text_train_name, train.Direction);
        } else {
            ret.setTextViewText(R.id.text_train_name, train.Origin);
        }

        // Black text for the day theme and for any value other than night; only THEME_NIGHT
        // switches to colorTextDark.
        int textColor = Color.BLACK;
        if (m_Theme == GlobalConstants.THEME_NIGHT)
        {
            textColor = m_Context.getResources().getColor(R.color.colorTextDark);

        }
        ret.setTextColor(R.id.text_train_name, textColor);
        ret.setTextColor(R.id.text_train_time, textColor);
        ret.setTextColor(R.id.text_new_time, textColor);
        ret.setTextColor(R.id.text_track, textColor);
        ret.setTextColor(R.id.text_name, textColor);


        // S-trains show their line name in the type badge, coloured by getSTrainColor, and hide
        // the separate name field.
        if (train.Type.equals("S")) {
            ret.setViewVisibility(R.id.text_name, View.GONE);
            ret.setViewVisibility(R.id.text_new_time, View.GONE);
            ret.setTextViewText(R.id.text_type, train.Name);
            ret.setInt(R.id.text_type, "setBackgroundResource", Utils.getSTrainColor(train.Name));
            // A non-empty Cancelled string wins over any real-time time, so a cancelled train
            // never gets a delay marker.
            if (!train.Cancelled.equals("")) {
                ret.setImageViewResource(R.id.image_on_time, R.drawable.marker_on_time_failed);
                ret.setViewVisibility(R.id.text_new_time, View.VISIBLE);
                ret.setTextViewText(R.id.text_new_time, m_Context.getString(R.string.text_cancelled));
            }
            else if (!train.RtTime.equals("")) {
                // Delayed
                int org = Utils.getMinutes(train.Time);
                int tar = Utils.getMinutes(train.RtTime);
                // Delay is the minute difference between planned and real-time times: a difference
                // of 7 gives the middle marker, and 10 or more, for example 12, gives the failed
                // marker.
                if (tar - org < 10) {
                    ret.setImageViewResource(R.id.image_on_time, R.drawable.marker_on_time_middle);
                } else {
                    ret.setImageViewResource(R.id.image_on_time, R.drawable.marker_on_time_failed);
                }
                ret.setViewVisibility(R.id.text_new_time, View.VISIBLE);
                ret.setTextViewText(R.id.text_new_time, m_Context.getString(R.string.text_train_adapter_time_new) + ": " + train.RtTime);
            }

        } else {
            // LET and M trains show OtherName in the badge and all other non-S types show
            // RealType; the badge colour comes from RealType in both cases.
            if (train.Type.equals("LET") || train.Type.equals("M")) {
                ret.setTextViewText(R.id.text_type, train.OtherName);
            } else {
                ret.setTextViewText(R.id.text_type, train.RealType);
            }
            ret.setViewVisibility(R.id.text_name, View.VISIBLE);
            ret.setTextViewText(R.id.text_name, train.Name);
            // Hidden first and made visible again only by the cancelled or delayed branch, so a
            // row never keeps text from an earlier state.
            ret.setViewVisibility(R.id.text_new_time, View.GONE);
            ret.setInt(R.id.text_type, "setBackgroundResource", Utils.getTrainColor(train.RealType));
            if (!train.Cancelled.equals("")) {
                ret.setImageViewResource(R.id.image_on_time, R.drawable.marker_on_time_failed);
                ret.setViewVisibility(R.id.text_new_time, View.VISIBLE);
                ret.setTextViewText(R.id.text_new_time, m_Context.getString(R.string.text_cancelled));
            }
            else if (!train.RtTime.equals("")) {
                // Delayed
                int org = Utils.getMinutes(train.Time);
                int tar = Utils.getMinutes(train.RtTime);
                if (tar - org < 10) {
                    ret.setImageViewResource(R.id.image_on_time, R.drawable.marker_on_time_middle);
                } else {
                    ret.setImageViewResource(R.id.image_on_time, R.drawable.marker_on_time_failed);
                }
                ret.setViewVisibility(R.id.text_new_time, View.VISIBLE);
                ret.setTextViewText(R.id.text_new_time, m_Context.getString(R.string.text_train_adapter_time_new) + ": " + train.RtTime);
            }

        }
        // With no real-time track, or one equal to the planned track, the plain track label is
        // shown; otherwise the new-track label with RtTrack.
        if (train.RtTrack.equals("") || train.RtTrack.equals(train.Track)) {
            ret.setTextViewText(R.id.text_track, m_Context.getString(R.string.text_train_adapter_track) + ": " + train.Track);
        } else {
            ret.setTextViewText(R.id.text_track,m_Context.getString(R.string.text_train_adapter_track_new) + ": " + train.RtTrack);
        }

        return ret;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, which hasStableIds declares stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Clearing before copying keeps the snapshot equal to TrainsWidget; the loop copies
        // references into this list, so later changes to TrainsWidget appear only after the next
        // refresh.
        m_Items.clear();
        for (Train it:PendlerPalApplication.TrainsWidget) {
            m_Items.add(it);
        }
    }
}
