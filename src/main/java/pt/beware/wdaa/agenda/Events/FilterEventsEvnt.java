package pt.beware.wdaa.agenda.Events;

import java.util.List;

/**
 * Holds either a list of types or a single type, depending on the constructor; the other getter
 * returns null.
 */
public class FilterEventsEvnt {

    private List<String> selectedTypes;
    private String selectedType;

    public FilterEventsEvnt(List<String> selectedTypes){
        this.selectedTypes = selectedTypes;
    }

    public FilterEventsEvnt(String selectedType){
        this.selectedType = selectedType;
    }


    public List<String> getSelectedTypes() {
        return selectedTypes;
    }

    public String getSelectedType() {
        return selectedType;
    }
}
