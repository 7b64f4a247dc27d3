package pt.beware.wdaa.agenda.Events;

import java.util.List;

/**
 * Holds the event filter types exactly as passed, without copying or checks.
 */
public class SetFilterTypesEventAgenda {

    private List<String> types;

    public SetFilterTypesEventAgenda(List<String> types) {
        this.types = types;
    }

    public List<String> getTypes() {
        return types;
    }
}
