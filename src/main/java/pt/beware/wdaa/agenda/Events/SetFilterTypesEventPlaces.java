/*
 * Holds a list of filter type names and a boolean flag, both set in the constructor and read
 * through the two getters.
 */
package pt.beware.wdaa.agenda.Events;

import java.util.List;

public class SetFilterTypesEventPlaces {

    private List<String> types;
    private boolean containsTop ;

    public SetFilterTypesEventPlaces(List<String> types, boolean containsTop){
        this.types = types;
        this.containsTop = containsTop;
    }

    public List<String> getTypes(){
        return types;
    }

    public boolean isContainsTop(){
        return containsTop;
    }
}
