/*
 * Binds a list of Train entries to board rows for BoardActivity and picks one of three layouts per
 * entry: an update row, a date header, or a train row with time, line badge, destination or
 * origin, track and delay marker. getView reads the shared static
 * PendlerPalApplication.CurrentBoardType to choose departures (Direction) or arrivals (Origin). It
 * uses the id stored by setSelectedTrain to highlight one row. Train rows may reuse a recycled
 * view, so getView sets or clears the row's fields on each call instead of relying on inflated
 * defaults.
 */
package storm.frandsen.pendler.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import storm.frandsen.pendler.AdapterTypeEnum;
import storm.frandsen.pendler.GlobalConstants;
import storm.frandsen.pendler.PendlerPalApplication;
import storm.frandsen.pendler.R;
import storm.frandsen.pendler.Utils;
import storm.frandsen.pendler.activity.BoardActivity;
import storm.frandsen.pendler.data.Train;

public class TrainAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so later changes the caller makes to this list show up in
     * getCount and getView.
     */
    private ArrayList<Train> m_Items;
    private Context m_Context;
    private BoardActivity m_Activity;
    /**
     * Compared with Train.getId(). That value always contains two underscores, so this empty
     * default matches no train.
     */
    private String m_SelectedTrain = "";

    public TrainAdapter(BoardActivity activity, ArrayList<Train> items) {
        m_Activity = activity;
        m_Context = activity;
        m_Items = items;
    }

    /**
     * Only stores the id. The highlight changes when getView next binds the rows.
     */
    public void setSelectedTrain(final String id) {
        m_SelectedTrain = id;
    }

    public int getCount() {
        return m_Items.size();
    }

    public Object getItem(int position) {
        return m_Items.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        RelativeLayout view;
        TextView time;
        TextView name;
        TextView direction;
        TextView track;
        TextView typeText;
        TextView timeMain;
        ImageView timeImg;

        // A position past the end of the list gets an update row instead of throwing.
        if (position >= m_Items.size()) {
            view = (RelativeLayout) LayoutInflater.from(m_Context).inflate(R.layout.list_item_update, parent, false);
        } else {
            final Train item = m_Items.get(position);

            // Update and date rows are always inflated fresh and never reuse convertView.
            if (item.AdapterType == AdapterTypeEnum.Update) {
                view = (RelativeLayout) LayoutInflater.from(m_Context).inflate(R.layout.list_item_update, parent, false);
            } else if (item.AdapterType == AdapterTypeEnum.Date) {
                view = (RelativeLayout) LayoutInflater.from(m_Context).inflate(R.layout.list_item_date, parent, false);
                ((TextView) view.findViewById(R.id.text_date)).setText(item.Date);
            } else {
                if (convertView != null) {
                    view = (RelativeLayout) convertView;

                    // A recycled update or date row can't be reused as a train row
                    if (view.findViewById(R.id.layout_update) != null || view.findViewById(R.id.text_date) != null) {
                        view = (RelativeLayout) LayoutInflater.from(m_Context).inflate(R.layout.list_item_train, parent, false);
                    }
                } else {
                    view = (RelativeLayout) LayoutInflater.from(m_Context).inflate(R.layout.list_item_train, parent, false);
                }

                time = (TextView) view.findViewById(R.id.text_train_time);
                name = (TextView) view.findViewById(R.id.text_name);
                direction = (TextView) view.findViewById(R.id.text_train_name);
                track = (TextView) view.findViewById(R.id.text_track);
                timeMain = (TextView) view.findViewById(R.id.text_new_time);
                timeImg = (ImageView) view.findViewById(R.id.image_on_time);
                // Reset to the on-time marker first, because a recycled row can still show another
                // train's marker. The branches below change it only for cancelled or
                // realtime-timed trains.
                timeImg.setImageResource(R.drawable.marker_on_time_ok);
                typeText = (TextView) view.findViewById(R.id.text_type);
                // Hide the type badge from accessibility services
                typeText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                time.setText(item.Time);

                // getId joins Id, Date and Time, so the same Id on another date or time is not
                // highlighted.
                if (item.getId().equals(m_SelectedTrain)) {
                    // The highlight color follows the night theme. The transparent branch below
                    // clears a highlight left on a recycled row.
                    if (Utils.getTheme(m_Context) == GlobalConstants.THEME_NIGHT) {
                        view.setBackgroundColor(Color.parseColor("#313335"));
                    } else {
                        view.setBackgroundColor(Color.parseColor("#dddddd"));
                    }
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }

                // Type S rows show the line name in the colored badge and hide the name field.
                // Other types show the name separately and a RealType badge.
                if (item.Type.equals("S")) {
                    name.setVisibility(View.GONE);

                    // On a departure board the row names the destination, otherwise the origin.
                    // The spoken description joins train kind, line and to/from in the same order.
                    if (PendlerPalApplication.CurrentBoardType == PendlerPalApplication.BOARD_TYPE_DEPARTURE) {
                        direction.setText(item.Direction);
                        direction.setContentDescription(m_Context.getString(R.string.text_accessibility_train_s) + " " +
                                m_Context.getString(R.string.text_accessibility_line) + " " + item.Name + " " +
                                m_Context.getString(R.string.text_accessibility_to) + " " + item.Direction);
                    } else {
                        direction.setText(item.Origin);
                        direction.setContentDescription(m_Context.getString(R.string.text_accessibility_train_s) + " " +
                                m_Context.getString(R.string.text_accessibility_line) + " " + item.Name + " " +
                                m_Context.getString(R.string.text_accessibility_from) + " " + item.Origin);
                    }

                    // Hidden unless the train is cancelled or has a realtime time.
                    timeMain.setVisibility(View.GONE);
                    typeText.setText(item.Name);
                    typeText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    typeText.setBackgroundResource(Utils.getSTrainColor(item.Name));

                    // Cancellation wins over a realtime time. Any non-empty Cancelled shows the
                    // cancelled text and failed marker without reading RtTime.
                    if (!item.Cancelled.equals("")) {
                        timeImg.setImageResource(R.drawable.marker_on_time_failed);
                        timeMain.setVisibility(View.VISIBLE);
                        timeMain.setText(m_Context.getString(R.string.text_cancelled));
                    } else if (!item.RtTime.equals("")) {
                        // Delay in minutes from Utils.getMinutes: under 10 gives the middle
                        // marker, 10 or more the failed one. For example, minute values 600 and
                        // 607 give 7, so middle; 600 and 615 give 15, so failed. An early realtime
                        // time gives a negative difference and also the middle marker.
                        int timeScheduled = Utils.getMinutes(item.Time);
                        int timeNew = Utils.getMinutes(item.RtTime);

                        if (timeNew - timeScheduled < 10) {
                            timeImg.setImageResource(R.drawable.marker_on_time_middle);
                        } else {
                            timeImg.setImageResource(R.drawable.marker_on_time_failed);
                        }

                        timeMain.setVisibility(View.VISIBLE);
                        timeMain.setText(m_Context.getString(R.string.text_train_adapter_time_new) + ": " + item.RtTime);
                    }
                } else {
                    // Badge color comes from RealType. A RealType of four characters is drawn at
                    // size 10, one of two characters at 16.
                    typeText.setBackgroundResource(Utils.getTrainColor(item.RealType));

                    if (item.RealType.length() > 3) {
                        typeText.setTextSize(10);
                    } else {
                        typeText.setTextSize(16);
                    }

                    name.setVisibility(View.VISIBLE);
                    name.setText(item.Name);

                    // For a two-word name, the first word is mapped to a spoken form and the
                    // second word is kept. An empty mapping leaves no content description.
                    name.setContentDescription(null);
                    // Only the first two words are used, so a third word is dropped. A name with a
                    // trailing space such as "A " passes indexOf but splits to one part, since
                    // split drops trailing empty strings, so the length check still matters.
                    if (item.Name.indexOf(" ") != -1) {
                        String[] nameSplit = item.Name.split(" ");

                        if (nameSplit.length > 1) {
                            String nameFix = Utils.getRealNameForVoice(m_Context, nameSplit[0]);
                            String number = nameSplit[1];

                            if (!nameFix.equals("")) {
                                name.setContentDescription(nameFix + " " + number);
                            }
                        }
                    }

                    // Cleared because non-S rows set no direction description, and a recycled S
                    // row would otherwise keep its spoken text.
                    direction.setContentDescription(null);
                    if (PendlerPalApplication.CurrentBoardType == PendlerPalApplication.BOARD_TYPE_DEPARTURE) {
                        direction.setText(item.Direction);
                    } else {
                        direction.setText(item.Origin);
                    }

                    timeMain.setVisibility(View.GONE);

                    // Same cancellation and delay rule as the S branch: cancelled first, then a
                    // difference under 10 minutes gives middle, otherwise failed.
                    if (!item.Cancelled.equals("")) {
                        timeImg.setImageResource(R.drawable.marker_on_time_failed);
                        timeMain.setVisibility(View.VISIBLE);
                        timeMain.setText(m_Context.getString(R.string.text_cancelled));
                    } else if (!item.RtTime.equals("")) {
                        int timeScheduled = Utils.getMinutes(item.Time);
                        int timeNew = Utils.getMinutes(item.RtTime);

                        if (timeNew - timeScheduled < 10) {
                            timeImg.setImageResource(R.drawable.marker_on_time_middle);
                        } else {
                            timeImg.setImageResource(R.drawable.marker_on_time_failed);
                        }

                        timeMain.setVisibility(View.VISIBLE);
                        timeMain.setText(m_Context.getString(R.string.text_train_adapter_time_new) + ": " + item.RtTime);
                    }

                    // LET and M types show OtherName in the badge. Other types show RealType,
                    // which also chose the badge color and size above.
                    if (item.Type.equals("LET") || item.Type.equals("M")) {
                        typeText.setText(item.OtherName);
                    } else {
                        typeText.setText(item.RealType);
                    }

                    // Bold italic marks non-S badges; S badges use plain bold.
                    typeText.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                }

                // Cleared first because only the unknown-track case below sets a spoken
                // description.
                track.setContentDescription(null);
                // A realtime track equal to the scheduled one is not a change. With Track 3 and
                // RtTrack 3 the plain track shows; with RtTrack 5 the bold new-track text with 5
                // shows.
                if (item.RtTrack.equals("") || item.RtTrack.equals(item.Track)) {
                    // trim makes a whitespace-only track count as missing, shown as a dash and
                    // read as unknown.
                    if (item.Track.trim().equals("")) {
                        track.setText(m_Context.getString(R.string.text_train_adapter_track) + ": -");
                        track.setContentDescription(m_Context.getString(R.string.text_train_adapter_track) + " " + m_Context.getString(R.string.text_accessibility_unknown));
                    } else {
                        track.setText(m_Context.getString(R.string.text_train_adapter_track) + ": " + item.Track);
                    }
                } else {
                    track.setText(Html.fromHtml("<b>" + m_Context.getString(R.string.text_train_adapter_track_new) + ": " + item.RtTrack + "</b>"));
                }
            }
        }

        return view;
    }
}
