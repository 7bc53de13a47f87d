/*
 * Draws and refreshes the home-screen widget. For each widget id, onUpdate applies the theme,
 * picks the error or empty state, wires the buttons to PendlerService intents told apart by
 * category, and chooses the station from the STATION_WIDGET preference or the first saved station.
 * It then attaches WidgetService as the list adapter and pushes the views. onReceive turns every
 * broadcast into an onUpdate for the id in its WIDGET_ID extra, and DepartureViewsFactory renders
 * the list rows from PendlerPalApplication.TrainsWidget.
 */
package storm.frandsen.pendler;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.UUID;

import storm.frandsen.pendler.activity.FrontActivity;
import storm.frandsen.pendler.data.Station;

public class PendlerPalWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {

        // The theme is read once and applied to every widget id in this call.
        int theme = Utils.getTheme(context);
        Utils.log("THEME " + theme);

        for (int i =0;i < appWidgetIds.length;i++){
            Utils.log("onUpdate WIDGET ID " + appWidgetIds[i]);

            // The saved stations decide both the empty state and the fallback station chosen
            // further down.
            DataAccess dataAccess = new DataAccess(context);
            ArrayList<Station> stations = dataAccess.getStations();

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setTextViewText(R.id.text_info, context.getString(R.string.app_name));
            // Day theme keeps black text and light drawables; night or any other theme value uses
            // colorTextDark and the dark drawables.
            int color = Color.BLACK;
            if (theme == GlobalConstants.THEME_DAY) {
                views.setInt(R.id.layout_widget, "setBackgroundResource", R.color.backgroundColor);
                views.setImageViewResource(R.id.image_location, R.drawable.button_location);
                views.setImageViewResource(R.id.image_next, R.drawable.button_next);
                views.setImageViewResource(R.id.image_refresh, R.drawable.button_refresh);
            } else {
                color = context.getResources().getColor(R.color.colorTextDark);
                views.setInt(R.id.layout_widget, "setBackgroundResource", R.color.backgroundColorDark);
                views.setImageViewResource(R.id.image_location, R.drawable.button_location_dark);
                views.setImageViewResource(R.id.image_next, R.drawable.button_next_dark);
                views.setImageViewResource(R.id.image_refresh, R.drawable.button_refresh_dark);
            }
            views.setTextColor(R.id.text_info,color);


            // The error flag hides the empty view and shows the error view, whatever the station
            // count.
            if (PendlerPalApplication.WidgetError == 1) {
                views.setViewVisibility(R.id.empty_list_view, View.GONE);
                views.setViewVisibility(R.id.error_view, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.error_view, View.GONE);
                if (stations.size() == 0) {
                    // With no saved stations, the shared train list is cleared and the list told
                    // to reload, so it shows no stale trains.
                    PendlerPalApplication.TrainsWidget.clear();
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.list_afgange);
                    views.setViewVisibility(R.id.empty_list_view, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.empty_list_view, View.GONE);
                }
            }
            // STATION_WIDGET and the board type are single preferences, not keyed by widget id, so
            // every widget shows the same station and board.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String station = sp.getString("STATION_WIDGET", "");
            int boardType = sp.getInt(GlobalConstants.PREF_KEY_WIDGET_DEPARTURE_ARRIVAL_TYPE, PendlerPalApplication.BOARD_TYPE_DEPARTURE);


            Intent intent = new Intent(context, WidgetService.class);
            // toUri writes the extras, including the random value, into the data URI; Intent
            // equality compares data but not extras, so each update's adapter intent differs from
            // the previous one.
            intent.putExtra("RANDOM",Utils.getUUID());
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Tapping the header launches FrontActivity as a launcher start without animation.
            Intent appIntent = new Intent(Intent.ACTION_MAIN);
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            appIntent.setComponent(new ComponentName("storm.frandsen.pendler", "storm.frandsen.pendler.activity.FrontActivity"));
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            views.setOnClickPendingIntent(R.id.text_info, PendingIntent.getActivity(
                    context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE));


            Intent schoice = new Intent(context, PendlerService.class);
            // PendingIntent matching ignores extras: the category keeps this PendingIntent apart
            // from the widget's other service PendingIntents, and the widget id as request code
            // keeps each widget's own.
            schoice.addCategory("storm.frandsen.pendler.GET_DEPARTURES");
            schoice.putExtra("WIDGET_ID", appWidgetIds[i]);
            schoice.putExtra("Random", UUID.randomUUID().toString());
            views.setOnClickPendingIntent(R.id.image_location, PendingIntent.getService(context, appWidgetIds[i], schoice, PendingIntent.FLAG_IMMUTABLE));

            Intent switchArrDep = new Intent(context, PendlerService.class);
            switchArrDep.addCategory("storm.frandsen.pendler.DEPARTURE_ARRIVAL");
            switchArrDep.putExtra("WIDGET_ID", appWidgetIds[i]);
            switchArrDep.putExtra("Random", UUID.randomUUID().toString());
            views.setOnClickPendingIntent(R.id.image_departure_arrival, PendingIntent.getService(context, appWidgetIds[i], switchArrDep, PendingIntent.FLAG_IMMUTABLE));


            Utils.log("TYPE: " + boardType);
            // The arrival/departure button shows the current board type in the theme's style.
            if (boardType == PendlerPalApplication.BOARD_TYPE_DEPARTURE)
            {
                if (theme == GlobalConstants.THEME_DAY) {
                    views.setImageViewResource(R.id.image_departure_arrival,R.drawable.button_departure);
                } else {
                    views.setImageViewResource(R.id.image_departure_arrival,R.drawable.button_departure_dark);
                }
            } else {
                if (theme == GlobalConstants.THEME_DAY) {
                    views.setImageViewResource(R.id.image_departure_arrival,R.drawable.button_arrival);
                } else {
                    views.setImageViewResource(R.id.image_departure_arrival,R.drawable.button_arrival_dark);
                }
            }

            Intent next = new Intent(context, PendlerService.class);
            next.addCategory("storm.frandsen.pendler.NEXT");
            next.putExtra("WIDGET_ID", appWidgetIds[i]);
            next.putExtra("Random", UUID.randomUUID().toString());
            views.setOnClickPendingIntent(R.id.image_next, PendingIntent.getService(context, appWidgetIds[i], next, PendingIntent.FLAG_IMMUTABLE));

            Intent refresh = new Intent(context, PendlerService.class);
            refresh.addCategory("storm.frandsen.pendler.REFRESH");
            refresh.putExtra("WIDGET_ID", appWidgetIds[i]);
            refresh.putExtra("Random", UUID.randomUUID().toString());
            views.setOnClickPendingIntent(R.id.image_refresh, PendingIntent.getService(context, appWidgetIds[i], refresh, PendingIntent.FLAG_IMMUTABLE));

            Intent main = new Intent(context, FrontActivity.class);
            main.putExtra("Random", UUID.randomUUID().toString());
            // Tapping the empty-state view opens FrontActivity.
            views.setOnClickPendingIntent(R.id.empty_list_view, PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_IMMUTABLE));

            // With no station chosen yet, the first saved station becomes the widget's station and
            // is written with commit before it is used below.
            if (station.equals("") && stations.size() > 0) {
                station = stations.get(0).UIC;
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("STATION_WIDGET", station);
                ed.commit();

            }
            // If the stored station is not found in the database, the first saved station replaces
            // it; with no saved stations, the header keeps the app name and no adapter is
            // attached.
            if (!station.equals("")) {
                Station s = dataAccess.getStation(station);
                if (s != null) {
                    views.setTextViewText(R.id.text_info, s.Name);
                    // Attaching the adapter and then notifying makes the factory run
                    // onDataSetChanged and rebuild its rows.
                    views.setRemoteAdapter(R.id.list_afgange, intent);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.list_afgange);
                } else {
                    if (stations.size() > 0) {
                        Station firstStation = stations.get(0);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("STATION_WIDGET", firstStation.UIC);
                        ed.commit();
                        views.setTextViewText(R.id.text_info, firstStation.Name);
                        views.setRemoteAdapter(R.id.list_afgange, intent);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.list_afgange);
                    }
                }
            }
            // Pushes the assembled views; nothing set above reaches the home screen without this
            // call.
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
        super.onUpdate(context,appWidgetManager,appWidgetIds);
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        // Every broadcast redraws the single widget named by WIDGET_ID, or id 0 if the extra is
        // absent; super then runs the normal dispatch, which calls onUpdate again for system
        // update broadcasts.
        int widgetId = intent.getIntExtra("WIDGET_ID",0);
        Utils.log("WIDGET onReceive " + widgetId);
        onUpdate(context, AppWidgetManager.getInstance(context), new int [] {widgetId});
        super.onReceive(context,intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Stores the id of the last widget whose options changed under WIDGET_ID; nothing is
        // redrawn here.
        SharedPreferences sp  = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("WIDGET_ID", appWidgetId);
        ed.commit();
        Utils.log("onAppWidgetOptionsChanged " + appWidgetId);
    }
}
