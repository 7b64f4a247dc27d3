package pt.beware.wdaa.concierge.DB;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The concierge registration of the user at one entity; one row per entity. The password holds
 * the user code (the phone number).
 */
@DatabaseTable(tableName = "register")
public class Register extends BaseDaoEnabled {
    @DatabaseField(id = true) int entityId;
    @DatabaseField int conciergeId;
    @DatabaseField String name;
    @DatabaseField String password;

    Register() {
        // for ORMLite
    }

    public Register(int conciergeId, int entityId, String name, String password) {
        this.conciergeId = conciergeId;
        this.entityId = entityId;
        this.name = name;
        this.password = password;
    }

    public int getConciergeId() {
        return conciergeId;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

}
