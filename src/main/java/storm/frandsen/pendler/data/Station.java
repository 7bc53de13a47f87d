/*
 * Represents a station with identifiers, coordinates, its train list and board query state.
 * Stations sort by Name through compareTo. getTrainsWithChanges keeps trains whose
 * Train.getTimeIndicator is not the on-time marker. That means cancelled trains, and any train
 * with a realtime time, even one equal to the scheduled time.
 */
package storm.frandsen.pendler.data;

import java.util.ArrayList;

import storm.frandsen.pendler.R;

public class Station implements Comparable<Station> {
    public boolean Selected = false;
    public int Reload = 0;
    public String Name = "";
    public String UIC = "";
    public int SID = 0;
    public String Country = "";
    public double Latitude = 0.0;
    public double Longitude = 0.0;
    public boolean UseCurrentTime = true;
    public ArrayList<Train> Trains = new ArrayList<Train>();
    public boolean DataIsOK = false;

    public String Date;
    public String Time;

    public String SelectedTrainId;

    @Override
    public String toString() {
        return Name;
    }

    public ArrayList<Train> getTrainsWithChanges() {
        ArrayList<Train> result = new ArrayList<>();

        for (Train train : Trains) {
            if (train.getTimeIndicator() != R.drawable.marker_on_time_ok) {
                result.add(train);
            }
        }

        return result;
    }

    @Override
    public int compareTo(Station another) {
        return Name.compareTo(another.Name);
    }
}
