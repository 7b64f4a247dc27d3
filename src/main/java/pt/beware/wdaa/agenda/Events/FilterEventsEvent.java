/*
 * Carries a filter choice: either a list of selected types or a single type, set by whichever
 * constructor is used. The other getter returns null.
 */
package pt.beware.wdaa.agenda.Events;

import java.util.List;

public class FilterEventsEvent {

    private List<String> selectedTypes;
    private String selectedType;

    public FilterEventsEvent(List<String> selectedTypes){
        this.selectedTypes = selectedTypes;
    }

    public FilterEventsEvent(String selectedType){
        this.selectedType = selectedType;
    }


    public List<String> getSelectedTypes() {
        return selectedTypes;
    }

    public String getSelectedType() {
        return selectedType;
    }
}
