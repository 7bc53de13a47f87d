/*
 * Models a train's route: names, stops, messages and notes, each given an empty list by the
 * constructor. Names and notes cover inclusive From..To index ranges, and the lookups scan them
 * for a given index. getName and getDirection keep the last match in list order and return an
 * empty string when none covers the index. getNotes returns every match.
 */
package storm.frandsen.pendler.data;

import java.util.ArrayList;

public class Journey {
    public ArrayList<JourneyName> Names;
    public ArrayList<Stop> Stops;
    public ArrayList<Message> Messages;
    public ArrayList<Note> Notes;
    public String RealType;
    public String Type;
    public JourneyChange Change;
    public boolean Selected = false;

    public Journey() {
        Names = new ArrayList<>();
        Stops = new ArrayList<>();
        Messages = new ArrayList<>();
        Notes = new ArrayList<>();
    }

    public String getName(int index) {
        String result = "";

        for (JourneyName name : Names) {
            if (index >= name.From && index <= name.To) {
                result = name.Name;
            }
        }

        return result;
    }

    public ArrayList<Note> getNotes(int index) {
        ArrayList<Note> result = new ArrayList<>();

        for (Note note : Notes) {
            if (index >= note.From && index <= note.To) {
                result.add(note);
            }
        }

        return result;
    }

    public String getDirection(int index) {
        String result = "";

        for (Note note : Notes) {
            // Only direction notes count, so other note types covering the index are skipped.
            if (note.Type == Note.NOTE_TYPE_DIRECTION && (index >= note.From && index <= note.To)) {
                result = note.Text;
            }
        }

        return result;
    }
}
